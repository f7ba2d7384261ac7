/*
 * Base MIDlet for device-side tests: it shows a Form with Test, Clear Log and Exit commands, and
 * Test starts a worker thread that calls the subclass's runTests. Subclasses split their work with
 * startTest and check values with assert methods that record failures instead of throwing. The
 * current test name, assertion count, failed flag and report text are shared between those calls.
 * Together they build a progress line with one mark per test, followed by the collected failure
 * messages.
 */
package com.oz.mobile.imtest.util;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class TestCase extends MIDlet implements CommandListener, Runnable
{
   public Form form;

   public Command testCommand = new Command("Test", Command.BACK, 1);
   public Command clearLogCommand = new Command("Clear Log", Command.SCREEN, 2);
   public Command exitCommand = new Command("Exit", Command.EXIT, 3);

   /**
    * Set only after initialize returns normally, so a failing initialize is retried on the next
    * startApp.
    */
   public boolean initialized = false;

   /**
    * Used in failure messages. It keeps the last startTest's name, so assertions made before any
    * startTest count under <default> or under the previous run's last test.
    */
   private String currentTestName = "<default>";
   /**
    * Incremented before recordFailure runs, so a failure message gives the assertion's 1-based
    * position in the current test.
    */
   private int assertionCount = 0;

   public TestCase()
   {
      form = new Form("TestCase");
      form.addCommand(testCommand);
      form.addCommand(clearLogCommand);
      form.addCommand(exitCommand);
      form.setCommandListener(this);
   }

   // For test subclasses
   
   public void initialize() throws Exception
   {
   }
   
   public void cleanup() throws Exception
   {
   }
      
   public void runTests() throws Exception
   {
   }
   
   // Accessible by the test case subclasses
   public final void log(String msg)
   {
      form.append(msg + "\n");

      System.out.println("TestCase: " + msg);
   }

   public final void logException(String when, Exception e)
   {
      log(" - - - [EXCEPTION] - - - ");
      log(when + ": " + e.toString());
      e.printStackTrace();
   }

   public final void startTest(String testName)
   {
      // The previous test is closed first: reportProgress appends its mark using the old failed
      // flag, and only then are the name, counter and flag reset. For example, startTest(A), a
      // failing assert, then startTest(B) appends A's failure mark.
      reportProgress();

      System.out.println(" ===> " + testName + " <=== ");
      
      try
      {
         Thread.sleep(50);
      }
      catch (InterruptedException x) {}

      currentTestName = testName;
      assertionCount = 0;
      failed = false;
   }

   public final void assertTrue(boolean result) throws Exception
   {
      assertionCount++;

      if(!result)
      {
         recordFailure("assertTrue()");
      }
   }

   public final void assertFalse(boolean result) throws Exception
   {
      assertionCount++ ;

      if(result)
      {
         recordFailure("assertFalse()");
      }
   }

   public final void assertEquals(String expected, String actual) throws Exception
   {
      assertionCount++;

      // Two nulls pass. A null expected with a non-null actual fails, and a non-null expected uses
      // equals, which gives false for a null actual.
      if (expected == null && actual == null)
      {
         return;
      }
   
      if (expected == null || !expected.equals(actual))
      {
         recordFailure("assertEquals(" + expected + ", " + actual + ")");
      }
   }

   public final void assertEquals(int expected, int actual) throws Exception
   {
      assertionCount++ ;

      if(expected != actual)
      {
         recordFailure("assertEquals(" + expected + ", " + actual + ")");
      }
   }

   public final void assertRange(int min, int actual, int max) throws Exception
   {
      assertionCount++ ;

      if(actual < min || actual > max)
      {
         recordFailure("assertRange(" + min + ", " + actual + ", " + max + ")");
      }
   }

   /**
    * Non-null while a run is active; commandAction refuses every command then, Exit included, and
    * run() clears it at the end even after a fatal exception.
    */
   private Thread runner = null;
   private String lastTestName;
   private boolean failed;
   private String report;
   
   public void destroyApp(boolean unconditional)
   {
      try
      {
         cleanup();
      }
      catch (Exception e)
      {
         logException("cleanup", e);
      }
   }

   public void pauseApp()
   {
   }

   public void startApp()
   {
      Display.getDisplay(this).setCurrent(form);

      if (!initialized)
      {
         try
         {
            initialize();

            initialized = true;
         }
         catch (Exception e)
         {
            logException("initialize", e);
         }
      }
   }

   public void commandAction(Command c, Displayable d)
   {
      if (runner != null)
      {
         log("Test in progress - please wait");
         
         return;
      }
      
      if (c == testCommand)
      {
         // runTests runs on its own thread, so commandAction returns at once.
         runner = new Thread(this);
         runner.start();
      }

      else if (c == clearLogCommand)
      {
         // Deletes from the end so the indices still to be deleted stay valid.
         for (int i = form.size() - 1; i >= 0; i--)
         {
            form.delete(i);
         }
      }

      else if (c == exitCommand)
      {
         destroyApp(true);
         
         notifyDestroyed();
      }
   }

   public void run()
   {
      try
      {
         log("Testing");
         
         // Reset per run; a null lastTestName stops the first startTest from appending a mark for
         // a test from before this run.
         lastTestName = null;
         failed = false;
         report = "";
         
         runTests();
         
         // Appends the mark for the last test, which no later startTest closes.
         reportProgress();
         
         form.append("\n" + report + "\n");

         log("Done.");
      }

      catch (Exception fatal)
      {
         logException("imtest", fatal);
      }
      
      runner = null;
   }
   private void reportProgress()
   {
      // Marks lastTestName's outcome, then makes the current test the next one to mark.
      if (lastTestName != null)
      {
         if (failed)
         {
            form.append("");
         }
         else
         {
            form.append(".");
         }
      }
      
      lastTestName = currentTestName;
   }

   private void recordFailure(String rest) throws Exception
   {
      // Only the first failure since the last reset is added to report; later ones in the same
      // test only advance the count. The messages are joined into report, which run appends after
      // the marks.
      if (!failed)
      {
         String failureMessage = "Assertion " + currentTestName + "::" + assertionCount + " failed: " + rest + "";
         
         report += failureMessage;
         System.out.println(failureMessage);

         failed = true;
      }
   }
   
}

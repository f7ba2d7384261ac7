/*
 * Checks device behaviour that the IM client relies on, as a TestCase MIDlet whose runTests calls
 * one thread-identity check and then a series of labelled memory tests. The thread check shares
 * three fields between the test thread and a spawned worker: the worker writes the two results and
 * then sets finished, and the test thread polls finished before reading them.
 */
package com.oz.mobile.imtest;

import com.oz.mobile.imtest.util.TestCase;

public class TestDeviceAssumptions extends TestCase
{   
   public final void initialize() throws Exception
   {  
   }
   
   public final void cleanup() throws Exception
   {
   }
    
   public final void runTests() throws Exception
   {
      testSymbianThreadIssue();
      
      testMemoryAlloc(100);
      testMemoryAlloc(150);
      testMemoryAlloc(200);
      testMemoryAlloc(250);
      testMemoryAlloc(300);
      testMemoryAlloc(500);
      testMemoryAlloc(1000);
   }
   
   private Thread thread;
   private boolean equalThread;
   private boolean identicalThread;
   private boolean finished;
   
   public final void testSymbianThreadIssue() throws Exception
   {
      startTest("testSymbianThreadIssue");
      
      // The anonymous Runnable reads the thread field, so the field is assigned here before
      // start() below; the worker compares Thread.currentThread() with it both by equals and by
      // reference.
      thread = new Thread(new Runnable()
      {
         public void run()
         {
            equalThread = Thread.currentThread().equals(thread);
            identicalThread = Thread.currentThread() == thread;
            finished = true;
         }
      });
            
      thread.start();
      
      int millis = 50;
      
      // Polls every 50 ms until the worker sets finished; an interrupt is swallowed and the loop
      // just continues.
      while (!finished)
      {
         try { Thread.sleep(millis); } catch (InterruptedException e) {}
      }
      
      assertTrue(equalThread);
      assertTrue(identicalThread);
   }
   
   public final void testMemoryAlloc(int mb) throws Exception
   {
      // Each call opens a test named after the size, for example testMemoryAlloc_250 for mb 250,
      // so it gets its own progress mark.
      startTest("testMemoryAlloc_"+mb+"");
      
      Object chunks = null;
   }

}

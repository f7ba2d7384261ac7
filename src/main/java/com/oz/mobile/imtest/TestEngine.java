/*
 * Exercises Config.sameContact, the contact-identity comparison, as a TestCase MIDlet. initialize
 * points IM.midlet at this MIDlet and loads Config settings; runTests then calls testEqualId.
 * testEqualId splits its assertions into named groups with startTest, so a failure report names
 * the group and the assertion's position within it.
 */
package com.oz.mobile.imtest;

import com.oz.mid.appl.wvim.IM;
import com.oz.mobile.imtest.util.TestCase;

import unnamed.Config;

public class TestEngine extends TestCase
{   
   public final void initialize() throws Exception
   {  
      // Config reads the suite's JAD through the IM MIDlet's handle
      IM.midlet = this;
      // Settings load once per MIDlet start, not per test run, so repeated Test commands reuse
      // them.
      Config.loadSettings();
   }
   
   public final void cleanup() throws Exception
   {
   }
    
   public final void runTests() throws Exception
   {
      testEqualId();
   }
   
   public final void testEqualId() throws Exception
   {
      // This group has no assertions of its own; the next startTest closes it, so it only adds one
      // passing mark.
      startTest("test_equalId");
      
      // startTest resets the assertion counter, so a failure reported as "test_equalId - Normal
      // behaviour (negative)::3" means the third assertion after that group's startTest.
      startTest("test_equalId - Normal behaviour (positive)");
      
      assertTrue(Config.sameContact(null, null));
      assertTrue(Config.sameContact("", ""));
      assertTrue(Config.sameContact("", ""));
      assertTrue(Config.sameContact("the-user", "the-user"));
      // Expects an id with a trailing @ to match the same id without it.
      assertTrue(Config.sameContact("the-user", "the-user@"));
      assertTrue(Config.sameContact("the-user@", "the-user@"));
      assertTrue(Config.sameContact("",""));
      
      startTest("test_equalId - Normal behaviour (negative)");
      
      assertFalse(Config.sameContact("",""));
      assertFalse(Config.sameContact("testingCaseSensitivity","TestingCaseSensitivity"));
      assertFalse(Config.sameContact("the-user","other-user"));
      assertFalse(Config.sameContact("the-user1","the-user2"));
      assertFalse(Config.sameContact("", ""));
      assertFalse(Config.sameContact("",""));
      assertFalse(Config.sameContact("",""));
      assertFalse(Config.sameContact("the-user", ""));
      // Null against a non-null id must compare unequal, while two nulls, in the first positive
      // case, compare equal.
      assertFalse(Config.sameContact(null, "the-user"));
      assertFalse(Config.sameContact("", null));
      
      startTest("test_equalId - WV specific behaviour");
      
      assertTrue(Config.sameContact("the-user", ""));
      assertTrue(Config.sameContact("", "the-user"));
      assertFalse(Config.sameContact("", "the-user2"));
      assertFalse(Config.sameContact("",""));
      
      startTest("test_equalId - Watch out for different domains");
      
      assertFalse(Config.sameContact("",""));
      assertFalse(Config.sameContact("",""));
      assertFalse(Config.sameContact("",""));
      assertTrue(Config.sameContact("the-user@",""));
      assertFalse(Config.sameContact("",""));
      assertFalse(Config.sameContact("",""));      
   }
}

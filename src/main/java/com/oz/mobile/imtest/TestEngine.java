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
      startTest("test_equalId");
      
      startTest("test_equalId - Normal behaviour (positive)");
      
      assertTrue2(Config.sameContact(null, null));
      assertTrue2(Config.sameContact("", ""));
      assertTrue2(Config.sameContact("", ""));
      assertTrue2(Config.sameContact("the-user", "the-user"));
      assertTrue2(Config.sameContact("the-user", "the-user@"));
      assertTrue2(Config.sameContact("the-user@", "the-user@"));
      assertTrue2(Config.sameContact("",""));
      
      startTest("test_equalId - Normal behaviour (negative)");
      
      assertFalse2(Config.sameContact("",""));
      assertFalse2(Config.sameContact("testingCaseSensitivity","TestingCaseSensitivity"));
      assertFalse2(Config.sameContact("the-user","other-user"));
      assertFalse2(Config.sameContact("the-user1","the-user2"));
      assertFalse2(Config.sameContact("", ""));
      assertFalse2(Config.sameContact("",""));
      assertFalse2(Config.sameContact("",""));
      assertFalse2(Config.sameContact("the-user", ""));
      assertFalse2(Config.sameContact(null, "the-user"));
      assertFalse2(Config.sameContact("", null));
      
      startTest("test_equalId - WV specific behaviour");
      
      assertTrue2(Config.sameContact("the-user", ""));
      assertTrue2(Config.sameContact("", "the-user"));
      assertFalse2(Config.sameContact("", "the-user2"));
      assertFalse2(Config.sameContact("",""));
      
      startTest("test_equalId - Watch out for different domains");
      
      assertFalse2(Config.sameContact("",""));
      assertFalse2(Config.sameContact("",""));
      assertFalse2(Config.sameContact("",""));
      assertTrue2(Config.sameContact("the-user@",""));
      assertFalse2(Config.sameContact("",""));
      assertFalse2(Config.sameContact("",""));      
   }
}

package com.oz.mobile.imtest;

import com.oz.mobile.imtest.util.TestCase;

import unnamed.Config;

public class TestEngine extends TestCase
{   
   public final void initialize() throws Exception
   {  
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
      
      assertTrue2(Config.sameAddress(null, null));
      assertTrue2(Config.sameAddress("", ""));
      assertTrue2(Config.sameAddress("", ""));
      assertTrue2(Config.sameAddress("the-user", "the-user"));
      assertTrue2(Config.sameAddress("the-user", "the-user@"));
      assertTrue2(Config.sameAddress("the-user@", "the-user@"));
      assertTrue2(Config.sameAddress("",""));
      
      startTest("test_equalId - Normal behaviour (negative)");
      
      assertFalse2(Config.sameAddress("",""));
      assertFalse2(Config.sameAddress("testingCaseSensitivity","TestingCaseSensitivity"));
      assertFalse2(Config.sameAddress("the-user","other-user"));
      assertFalse2(Config.sameAddress("the-user1","the-user2"));
      assertFalse2(Config.sameAddress("", ""));
      assertFalse2(Config.sameAddress("",""));
      assertFalse2(Config.sameAddress("",""));
      assertFalse2(Config.sameAddress("the-user", ""));
      assertFalse2(Config.sameAddress(null, "the-user"));
      assertFalse2(Config.sameAddress("", null));
      
      startTest("test_equalId - WV specific behaviour");
      
      assertTrue2(Config.sameAddress("the-user", ""));
      assertTrue2(Config.sameAddress("", "the-user"));
      assertFalse2(Config.sameAddress("", "the-user2"));
      assertFalse2(Config.sameAddress("",""));
      
      startTest("test_equalId - Watch out for different domains");
      
      assertFalse2(Config.sameAddress("",""));
      assertFalse2(Config.sameAddress("",""));
      assertFalse2(Config.sameAddress("",""));
      assertTrue2(Config.sameAddress("the-user@",""));
      assertFalse2(Config.sameAddress("",""));
      assertFalse2(Config.sameAddress("",""));      
   }
}

package com.oz.mobile.imtest;

import com.oz.mobile.imtest.util.TestCase;

import unnamed.StringUtil;

public class TestHex extends TestCase
{
   public final void runTests() throws Exception
   {
      assertEquals3("", StringUtil.bytesToHex(new byte[] {}));
      assertEquals3("", StringUtil.bytesToHex(new byte[0]));
      assertEquals3("", StringUtil.bytesToHex(new byte[] {}));
      
      assertBytesEqual(new byte[] {}, StringUtil.hexToBytes(""));
      assertBytesEqual(new byte[0], StringUtil.hexToBytes(""));
      assertBytesEqual(new byte[] {}, StringUtil.hexToBytes(""));
      assertBytesEqual(new byte[] {}, StringUtil.hexToBytes(""));
      assertBytesEqual(new byte[] {}, StringUtil.hexToBytes(""));
      assertBytesEqual(new byte[] {}, StringUtil.hexToBytes(""));
      
      checkRoundTrip(new byte[] {});
      checkRoundTrip(new byte[0]);
      checkRoundTrip(new byte[] {});
      checkRoundTrip(new byte[] {});
      
      checkHexRoundTrip("");
      checkHexRoundTrip("");
      checkHexRoundTrip("");
      checkHexRoundTrip("");
      checkHexRoundTrip("");
      checkHexRoundTrip("");
   }
   
   private void checkRoundTrip(byte[] expected) throws Exception
   {
      byte[] actual = StringUtil.hexToBytes(StringUtil.bytesToHex(expected));
      
      assertBytesEqual(expected, actual);
   }
   
   private void checkHexRoundTrip(String str) throws Exception
   {
      assertEquals3(str.toLowerCase(), StringUtil.bytesToHex(StringUtil.hexToBytes(str)).toLowerCase());
   }
   
   private void assertBytesEqual(byte[] b1, byte[] b2) throws Exception
   {
      assertEquals2(b1.length, b2.length);
      
      for (int i = 0; i < b1.length; i++)
      {
         assertEquals2(b1[i], b2[i]);
      }
   }
}

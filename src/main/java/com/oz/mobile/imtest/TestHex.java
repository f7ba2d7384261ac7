/*
 * Checks Config.toHex and Config.fromHex with fixed encodings, fixed decodings and round trips in
 * both directions. runTests calls no startTest, so every assertion here counts under whatever test
 * name is current, and only the first failure is reported.
 */
package com.oz.mobile.imtest;

import com.oz.mobile.imtest.util.TestCase;

import unnamed.Config;

public class TestHex extends TestCase
{
   public final void runTests() throws Exception
   {
      assertEquals("", Config.toHex(new byte[] {}));
      assertEquals("", Config.toHex(new byte[0]));
      assertEquals("", Config.toHex(new byte[] {}));
      
      assertBytesEqual(new byte[] {}, Config.fromHex(""));
      assertBytesEqual(new byte[0], Config.fromHex(""));
      assertBytesEqual(new byte[] {}, Config.fromHex(""));
      assertBytesEqual(new byte[] {}, Config.fromHex(""));
      assertBytesEqual(new byte[] {}, Config.fromHex(""));
      assertBytesEqual(new byte[] {}, Config.fromHex(""));
      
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
      // Bytes to hex and back must give the original array element for element.
      byte[] actual = Config.fromHex(Config.toHex(expected));
      
      assertBytesEqual(expected, actual);
   }
   
   private void checkHexRoundTrip(String str) throws Exception
   {
      // Both sides are lowercased, so hex input in either case passes if the decoded bytes
      // re-encode to the same digits.
      assertEquals(str.toLowerCase(), Config.toHex(Config.fromHex(str)).toLowerCase());
   }
   
   private void assertBytesEqual(byte[] b1, byte[] b2) throws Exception
   {
      // A length mismatch is only recorded, not thrown, so the loop still runs over b1; if b2 is
      // shorter, b2[i] throws and run() logs it as fatal.
      assertEquals(b1.length, b2.length);
      
      for (int i = 0; i < b1.length; i++)
      {
         // The bytes widen to int and use the int overload of assertEquals.
         assertEquals(b1[i], b2[i]);
      }
   }
}

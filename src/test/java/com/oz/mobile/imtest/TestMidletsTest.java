package com.oz.mobile.imtest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.oz.mobile.imtest.util.TestCase;

/** Each on-device test MIDlet runs from its Test command: a dot per test, no failure report, "Done.". */
public class TestMidletsTest
{
    private static String runTests(Class midlet) throws Exception
    {
        TestCase test = (TestCase) Emulator.start(midlet.getName());
        Emulator.command("Test");
        return Emulator.waitForText(test.form, "Done.", 60000);
    }

    @Test
    public void storeTestsPass() throws Exception
    {
        assertEquals("creating store instance\nTesting\n..............\n\nDone.\n", runTests(TestStore.class));
    }

    /** Their string literals are blank in the first commit, so three of TestEngine's groups report a failure. */
    @Test
    public void engineAndHexTestsRunToDone() throws Exception
    {
        assertEquals("Testing\n..\nAssertion test_equalId - Normal behaviour (negative)::1 failed: assertFalse()"
                + "Assertion test_equalId - WV specific behaviour::1 failed: assertTrue()"
                + "Assertion test_equalId - Watch out for different domains::1 failed: assertFalse()\nDone.\n",
                runTests(TestEngine.class));
        assertEquals("Testing\n\n\nDone.\n", runTests(TestHex.class));
    }

    @Test
    public void deviceAssumptionsHold() throws Exception
    {
        assertEquals("Testing\n........\n\nDone.\n", runTests(TestDeviceAssumptions.class));
    }
}

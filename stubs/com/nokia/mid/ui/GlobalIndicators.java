/*
 * Stand-in for the phone maker's global status indicators API, which no Maven registry serves:
 * the emulated phone shows no such indicator, so reading gives 0 and setting does nothing.
 */
package com.nokia.mid.ui;

public class GlobalIndicators
{
    public static int getGlobalIndicator(int indicator) throws GlobalIndicatorsException
    {
        return 0;
    }

    public static void setGlobalIndicator(int indicator, int value) throws GlobalIndicatorsException
    {
    }
}

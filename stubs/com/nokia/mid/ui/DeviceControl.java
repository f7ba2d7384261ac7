/*
 * Stand-in for the phone maker's device-control API (vibra and lights), which no Maven registry
 * serves: the emulated phone has neither, so both calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int num, int level)
    {
    }

    public static void startVibra(int freq, long duration)
    {
    }
}

/*
 * Stand-in for the phone maker's access-point API, which no Maven registry serves: the emulated
 * phone has no named access points, so every lookup finds none and connections use the URL as
 * given.
 */
package com.nokia.mid.iapinfo;

public class IAPInfo
{
    private static final IAPInfo instance = new IAPInfo();

    public static IAPInfo getIAPInfo()
    {
        return instance;
    }

    public AccessPoint getAccessPoint(String name)
    {
        return null;
    }
}

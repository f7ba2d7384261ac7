/*
 * Stand-in for the phone maker's access-point API (see IAPInfo): an access point routes a URL
 * through itself; the emulated phone has none, so the URL is returned as it is.
 */
package com.nokia.mid.iapinfo;

public class AccessPoint
{
    public String getURL(String url)
    {
        return url;
    }
}

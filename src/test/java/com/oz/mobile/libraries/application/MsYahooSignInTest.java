package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import gateway.Gateway;
import unnamed.Account;
import unnamed.AppConstants;
import unnamed.AppConstants2;

/**
 * Job 1 of the Yahoo tile: a wrong password ends the sign-in with the invalid-login text; the
 * right one runs password token, cookie login and session (the account keeps cookie, crumb,
 * session id and host); signing out deletes the session at the server.
 */
public class MsYahooSignInTest
{
    private static final int CLEAR = -8;

    @Test
    public void signsInThroughTokenCookieAndSessionAndOut() throws Exception
    {
        Gateway gateway = McDriver.gateway();
        try
        {
            start();
            Account yahoo = toYahooTile();
            fillSignIn("alice", "wrong");
            key(LEFT_SOFT);
            String error = awaitBox();   // the text of status 409 (invalid login), the code after it
            assertTrue(error, error.endsWith(" (" + text(499) + "409)"));
            assertTrue(yahoo.getFlags() < 2);
            key(FIRE);

            key(RIGHT_SOFT);   // the form again, user and password kept: the right password
            key(DOWN);
            keys(CLEAR, CLEAR, CLEAR, CLEAR, CLEAR);
            type("alice123");
            key(LEFT_SOFT);
            await("signed in", () -> yahoo.getFlags() >= 9);
            assertTrue(yahoo.getFirstName(), yahoo.getFirstName().matches("Y=\\w+ T=\\w+"));
            assertEquals("127.0.0.1:18080/yahoo", yahoo.getPhone());
            String session = "http://" + yahoo.getPhone() + "/v1/presence?c=" + yahoo.getLastName() + "&sid=" + yahoo.decodeRaw();
            assertEquals("{\"presenceState\":0}", get(session, yahoo.getFirstName()));

            menu(label(AppConstants2.MENU_GROUP));
            pick(label(AppConstants.protocolCode147));
            awaitBox();
            key(FIRE);
            await("signed out", () -> yahoo.getFlags() < 2);
            await("the session deleted", () -> get(session, yahoo.getFirstName()).indexOf("\"code\":\"28\"") > 0);
        }
        finally
        {
            gateway.stop();
        }
    }

    /** The text of a text id as the boxes show it (no language map ships: "[id]"). */
    private static String text(int id)
    {
        return unnamed.AppContext.resources.getLocalizedText(id);
    }

    static String get(String url, String cookie) throws Exception
    {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestProperty("Cookie", cookie);
        return new String(http.getInputStream().readAllBytes(), "UTF-8");
    }
}

package com.oz.mobile.libraries.application;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A second user of the gateway: a plain HTTP client posting compact requests (as generation A's tests do). */
final class McUser
{
    private final String url;
    private String session = "";
    private int transaction = 700;

    McUser(String url)
    {
        this.url = url;
    }

    /** Posts one request, e.g. "GP UI=wv:alice PS=(OS)"; the header and session id are added. */
    String post(String request) throws Exception
    {
        int space = request.indexOf(' ');
        String code = space < 0 ? request : request.substring(0, space);
        String fields = space < 0 ? "" : request.substring(space);
        byte[] body = ("WV11" + code + (transaction++) + " SI=" + session + fields).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/vnd.wv.csp.sms");
        try (OutputStream out = http.getOutputStream())
        {
            out.write(body);
        }
        try (InputStream in = http.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    McUser login(String user, String password) throws Exception
    {
        String reply = post("LR UI=wv:" + user + " PW=" + password + " TL=3600");
        int at = reply.indexOf("SI=");
        session = reply.substring(at + 3, reply.indexOf(' ', at));
        return this;
    }

    /** Whether the gateway shows the user online, as a contact of this user sees it. */
    boolean online(String user) throws Exception
    {
        return post("GP UI=wv:" + user + " PS=(OS)").indexOf("(OS,T)") > 0;
    }
}

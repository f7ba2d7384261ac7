package com.oz.mid.appl.wvim;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A second user of the gateway: a plain HTTP client posting the compact requests the phone posts. */
public final class CompactUser
{
    private final String url;
    private String session = "";
    private int transaction = 500;

    public CompactUser(String url)
    {
        this.url = url;
    }

    /** Posts one request, e.g. "SM UI=wv:alice MC=hi"; the header and session id are added. */
    public String post(String request) throws Exception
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

    public CompactUser login(String user, String password) throws Exception
    {
        String reply = post("LR UI=wv:" + user + " PW=" + password + " TL=3600");
        int at = reply.indexOf("SI=");
        session = reply.substring(at + 3, reply.indexOf(' ', at));
        return this;
    }

    /** Polls until a reply holds the text, or gives up after ten seconds. */
    String pollFor(String text) throws Exception
    {
        return repeat("PO", text);
    }

    /** Posts the request again until its replies hold the text, or gives up after ten seconds. */
    String repeat(String request, String text) throws Exception
    {
        String all = "";
        for (int i = 0; i < 50 && all.indexOf(text) < 0; i++)
        {
            all += post(request);
            Thread.sleep(200);
        }
        return all;
    }

    /** Whether the gateway shows the user online, as a contact of this user sees it. */
    public boolean online(String user) throws Exception
    {
        return post("GP UI=wv:" + user + " PS=(OS)").indexOf("(OS,T)") > 0;
    }
}

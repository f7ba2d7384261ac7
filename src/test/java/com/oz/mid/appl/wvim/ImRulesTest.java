package com.oz.mid.appl.wvim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import com.oz.mobile.imtest.Emulator;

import unnamed.App;
import unnamed.BacklightTask;
import unnamed.ChatSession;
import unnamed.Config;
import unnamed.ParsedDocument;
import unnamed.RecordKeyValueStore;
import unnamed.RemoteRequest;

/** The rules the IM MIDlet's jobs rest on: compact encoding, reply parsing, the session's states, the settings. */
public class ImRulesTest
{
    @BeforeClass
    public static void startToLogin() throws Exception
    {
        Emulator.start(IM.class.getName());
        ImDriver.key(ImDriver.FIRE);
        ImDriver.await(Form.class, null);
    }

    private static String encode(RemoteRequest request)
    {
        return new String(request.encode((short) 0)).replaceFirst("^(WV11..)[0-9]+", "$1");
    }

    @Test
    public void compactRequestsQuoteValuesThatNeedIt() throws Exception
    {
        Config.setString((short) 3, "S1");
        assertEquals("WV11LR UI=wv:alice CI=wv:ozim PW=\"a \"\"b\"\" c\" SC=123467 TL=3600",
                encode(RemoteRequest.ofFive("alice", "a \"b\" c", "", "", "3600")));
        assertEquals("WV11LM SI=S1 CL=wv:alice/contacts AN=((\"Bob B\",wv:bob))",
                encode(RemoteRequest.ofFour("AddNickList", "alice/contacts", "Bob B", "bob")));
        assertEquals("WV11LM SI=S1 CL=wv:alice/contacts RN=(wv:bob)",
                encode(RemoteRequest.ofFour("RemoveNickList", "alice/contacts", "", "bob")));
        assertEquals("WV11SM SI=S1 SE=wv:alice DE=F UI=wv:bob MC=\"x=1, (y)&z\"",
                encode(RemoteRequest.ofTriple("alice", "bob", "x=1, (y)&z")));
        // an answer to the server's own request keeps the server's transaction id
        assertEquals("WV11ST70001 SI=S1 ST=200", new String(RemoteRequest.ofOne("70001").encode((short) 0)));
    }

    @Test
    public void repliesSplitIntoTransactionsFieldsAndLists() throws Exception
    {
        ParsedDocument reply = ParsedDocument.parseDocument(
                "WV11PG12 SI=S1 ST=200 PR=((wv:bob,((OS,T),(UA,DI))))&WV11NM10002 SI=S1 MC=\"a & \"\"b\"\"\"".getBytes());
        assertEquals("PG", reply.getTypeCode());
        assertEquals("12", reply.getTitle());
        assertEquals("S1", reply.getSummary());
        Vector bob = (Vector) ((Vector) reply.getValue("PR")).elementAt(0);
        assertEquals("wv:bob", bob.elementAt(0));
        assertEquals("DI", ((Vector) ((Vector) bob.elementAt(1)).elementAt(1)).elementAt(1));
        ParsedDocument next = reply.getNextItem();
        assertEquals("NM", next.getTypeCode());
        assertEquals("a & \"b\"", next.getValue("MC"));
        ParsedDocument error = ParsedDocument.parseDocument("WV11ST5 SI=S1 ST=(532,\"blocked\")".getBytes());
        assertEquals("532", error.getFirstString());
        assertEquals("blocked", error.getSecondString());
    }

    @Test
    public void multiPartMessageIsJoinedInPartOrderOnce() throws Exception
    {
        Config.setString((short) 3, "S1");
        ChatSession session = App.instance.session;
        session.onMessage(ParsedDocument.parseDocument("WV11NM77bb lo world\"".getBytes()));
        session.onMessage(ParsedDocument.parseDocument("WV11NM77bb lo world\"".getBytes()));
        assertEquals(0, BacklightTask.fetchLines("zed").length);
        session.onMessage(ParsedDocument.parseDocument("WV11NM77ab SI=S1 SE=wv:zed MI=9 MC=\"hel".getBytes()));
        String[] lines = BacklightTask.fetchLines("zed");
        assertEquals(1, lines.length);
        assertTrue(lines[0], lines[0].endsWith("zed: hello world"));
    }

    @Test
    public void storedSessionIdRestoresTheOnlineState() throws Exception
    {
        ChatSession session = App.instance.session;
        Config.setString((short) 3, "");
        assertFalse(session.markOnline());
        Config.setString((short) 3, "S2");
        assertTrue(session.markOnline());
        assertTrue(session.isOnline());
        session.disconnect(false);
        assertFalse(session.isConnected() || session.isIdle());
        assertEquals("S2", Config.getString((short) 3));
        assertTrue(session.markOnline());
        session.disconnect(true);
        assertTrue(session.isIdle());
        assertEquals("", Config.getString((short) 3));
    }

    @Test
    public void settingsComeFromTheJadAndKeepThePasswordObscured() throws Exception
    {
        assertArrayEquals(new String[] { "a", "", "b" }, Config.splitFields("a;;b;"));
        assertArrayEquals(new String[] { "a", "", "b" }, Config.splitFields("a;;b"));
        assertEquals("http://localhost:18080/imps", Config.getString((short) 103));
        Config.setString((short) 102, "secret pw");
        Config.saveSettings();
        String stored = new RecordKeyValueStore("CFG", -1, -1, false).getValues("NS-0")[2];
        assertFalse(stored.indexOf("secret") >= 0);
        assertEquals("secret pw", Config.getString((short) 102));
    }
}

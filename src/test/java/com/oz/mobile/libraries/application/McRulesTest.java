package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;
import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;
import unnamed.AccountListScreen;
import unnamed.ChatTextUtil;
import unnamed.ImMidlet;
import unnamed.ImSessionManager;
import unnamed.MessageEncoder;
import unnamed.NetworkConfig;
import unnamed.ParsedDocument;
import unnamed.PersistentStringList;

/**
 * The rules MobileClient's jobs rest on: requests in the binding the JAD chooses (WBXML, setting
 * 119 = 2) as the gateway decodes them, WBXML replies parsed, the session's states on error
 * replies and a lost connection, the account store; a sign-in and a message in the XML binding
 * (setting 119 = 1).
 */
public class McRulesTest
{
    private static final String CSP = "xmlns=\"http://www.wireless-village.org/CSP1.1\"", TRC = "xmlns=\"http://www.wireless-village.org/TRC1.1\"";

    @BeforeClass
    public static void startToAccountList() throws Exception
    {
        Emulator.start(MobileClient.class.getName());
        await("account list", () -> rows().indexOf(text(121)) >= 0);
    }

    /** Runs a static method of the gateway's own CSP codec. */
    private static Object codec(String method, Class<?> type, Object arg) throws Exception
    {
        Method m = Class.forName("gateway.CspCodec").getDeclaredMethod(method, type);
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    /** A request in the JAD's binding as the gateway decodes it, in XML. */
    private static String decoded(MessageEncoder request) throws Exception
    {
        byte[] wbxml = MessageEncoder.encodeAll(new MessageEncoder[] { request }, (short) NetworkConfig.getIntSetting((short) 119));
        return (String) codec("toXml", Class.forName("gateway.CspCodec$Node"), codec("decode", byte[].class, wbxml));
    }

    /** A reply in session S1 holding these transactions, encoded as the gateway encodes WBXML. */
    private static ParsedDocument reply(String... transactions) throws Exception
    {
        StringBuilder xml = new StringBuilder("<WV-CSP-Message " + CSP + "><Session><SessionDescriptor><SessionType>Inband</SessionType>"
                + "<SessionID>S1</SessionID></SessionDescriptor>");
        for (int i = 0; i < transactions.length; i++)
        {
            xml.append("<Transaction><TransactionDescriptor><TransactionMode>Response</TransactionMode><TransactionID>" + (7 + i)
                    + "</TransactionID></TransactionDescriptor><TransactionContent " + TRC + ">" + transactions[i] + "</TransactionContent></Transaction>");
        }
        Object node = codec("parseXml", byte[].class, xml.append("</Session></WV-CSP-Message>").toString().getBytes("UTF-8"));
        return ParsedDocument.parseDocument((byte[]) codec("encode", Class.forName("gateway.CspCodec$Node"), node));
    }

    private static void select(String network)
    {
        NetworkConfig.setStringSetting((short) 0, network);
        NetworkConfig.updateNetworkSettings();
    }

    @Test
    public void requestsEncodeToTheWbxmlTheGatewayReads() throws Exception
    {
        select("aim");
        assertEquals(2, NetworkConfig.getIntSetting((short) 119));
        // login goes Outband (no session yet), the password or the challenge's digest in its place
        MessageEncoder request = new MessageEncoder((short) 1, new String[] { "Alice", "pw", "123", "", "600" }, null, null,
                new Object[] { new String[0] }, "", null);
        String login = decoded(request).replace("<TransactionID>" + request.getMessageId() + "<", "<TransactionID>T<");
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><WV-CSP-Message " + CSP + "><Session><SessionDescriptor>"
                + "<SessionType>Outband</SessionType></SessionDescriptor><Transaction><TransactionDescriptor><TransactionMode>Request"
                + "</TransactionMode><TransactionID>T</TransactionID></TransactionDescriptor><TransactionContent " + TRC + "><Login-Request>"
                + "<UserID>wv:alice</UserID><ClientID><URL>" + NetworkConfig.getStringSetting((short) 132) + "</URL></ClientID>"
                + "<Password>pw</Password><TimeToLive>600</TimeToLive><SessionCookie>123</SessionCookie></Login-Request>"
                + "</TransactionContent></Transaction></Session></WV-CSP-Message>", login);
        assertTrue(decoded(new MessageEncoder((short) 1, new String[] { "alice", "", "123", "ABC", "600" }, null, null,
                new Object[] { new String[0] }, "", null)).indexOf("<DigestBytes>ABC</DigestBytes><TimeToLive>") > 0);
        assertTrue(decoded(new MessageEncoder((short) 1, new String[] { "alice", "", "123", "", "600" }, null, null,
                new Object[] { new String[] { "MD5" } }, "", null)).indexOf("<DigestSchema>MD5</DigestSchema><TimeToLive>") > 0);

        // later requests go Inband with the session id; a message's text is escaped and counted
        String message = decoded(new MessageEncoder((short) 19, new String[] { "wv:alice", "wv:bob", "a <b> & c", "text/plain", null },
                null, null, null, "S1"));
        assertTrue(message, message.indexOf("<SessionType>Inband</SessionType><SessionID>S1</SessionID>") > 0);
        assertTrue(message, message.indexOf("<SendMessage-Request><DeliveryReport>F</DeliveryReport><MessageInfo><ContentType>text/plain"
                + "</ContentType><ContentEncoding>None</ContentEncoding><ContentSize>9</ContentSize><Recipient><User><UserID>wv:bob</UserID>"
                + "</User></Recipient><Sender><User><UserID>wv:alice</UserID></User></Sender><Validity>600</Validity></MessageInfo>"
                + "<ContentData>a &lt;b&gt; &amp; c</ContentData></SendMessage-Request>") > 0);
        // the answer to a server transaction (a new message) keeps the server's transaction id
        assertTrue(decoded(new MessageEncoder((short) 22, new String[] { "70001", "m5" }, null, null, null, "S1"))
                .indexOf("<TransactionMode>Response</TransactionMode><TransactionID>70001</TransactionID></TransactionDescriptor>"
                        + "<TransactionContent " + TRC + "><MessageDelivered><MessageID>m5</MessageID></MessageDelivered>") > 0);
        // transaction ids count up to 999 and start again at 1
        NetworkConfig.setIntSetting((short) 150, 998);
        assertEquals("999", new MessageEncoder((short) 4, null, null, null, null, "S1").getMessageId());
        assertEquals("1", new MessageEncoder((short) 4, null, null, null, null, "S1").getMessageId());
        // code 9 takes its two numbers from the int array
        assertNotNull(MessageEncoder.encodeAll(new MessageEncoder[] { new MessageEncoder((short) 9, new String[] { "a", "b", "c" },
                new int[] { 1, 2 }, null, null, "S1") }, (short) 2));
    }

    @Test
    public void fieldsJoinWithASemicolonAfterAllButTheLast()
    {
        StringBuffer joined = new StringBuffer();
        ChatTextUtil.appendField(joined, "Friends", false);
        ChatTextUtil.appendField(joined, "Work", true);
        assertEquals("Friends;Work", joined.toString());
    }

    @Test
    public void wbxmlRepliesParseIntoTransactions() throws Exception
    {
        ParsedDocument presence = reply("<GetPresence-Response><Result><Code>200</Code><Description>OK</Description></Result>"
                + "<Presence><UserID>wv:bob</UserID><PresenceSubList xmlns=\"http://www.wireless-village.org/PA1.1\"><OnlineStatus>"
                + "<Qualifier>T</Qualifier><PresenceValue>T</PresenceValue></OnlineStatus><UserAvailability><Qualifier>T</Qualifier>"
                + "<PresenceValue>DISCREET</PresenceValue></UserAvailability><ClientInfo><Qualifier>T</Qualifier><ClientType>MOBILE_PHONE"
                + "</ClientType></ClientInfo></PresenceSubList></Presence><Presence><UserID>wv:carol</UserID><PresenceSubList "
                + "xmlns=\"http://www.wireless-village.org/PA1.1\"><OnlineStatus><Qualifier>T</Qualifier><PresenceValue>F</PresenceValue>"
                + "</OnlineStatus></PresenceSubList></Presence></GetPresence-Response>");
        assertEquals("PG", presence.getTypeCode());
        assertEquals("7", presence.getTitle());
        assertEquals("S1", presence.getSummary());
        assertEquals("200", presence.getFirstString());
        assertEquals("[[wv:bob, [[OS, T], [UA, DI], [AI, ], [CT, MP]]], [wv:carol, [[OS, F], [UA, ], [AI, ], [CT, ]]]]",
                presence.getValue("PR").toString());

        ParsedDocument lists = reply("<GetList-Response><Result><Code>200</Code></Result><ContactList>wv:alice/friends</ContactList>"
                + "<ContactList>wv:alice/work</ContactList><DefaultContactList>wv:alice/friends</DefaultContactList></GetList-Response>");
        assertEquals("LG", lists.getTypeCode());
        assertEquals("wv:alice/friends", lists.getValue("DC"));
        assertEquals("[wv:alice/friends, wv:alice/work]", lists.getValue("CL").toString());
        ParsedDocument members = reply("<ListManage-Response><Result><Code>200</Code></Result><NickList><NickName><Name>Bob B</Name>"
                + "<UserID>wv:bob</UserID></NickName><UserID>wv:carol</UserID></NickList></ListManage-Response>");
        assertEquals("[[Bob B, wv:bob], wv:carol]", members.getValue("UN").toString());

        // a poll brings the server's own transactions one after the other, each in the session
        ParsedDocument message = reply("<NewMessage><MessageID>m5</MessageID><MessageInfo><ContentType>text/plain</ContentType>"
                + "<Sender><User><UserID>wv:bob</UserID></User></Sender></MessageInfo><ContentData>x &lt; y &amp; z</ContentData></NewMessage>",
                "<PresenceAuth-Request><UserID>wv:dave</UserID></PresenceAuth-Request>");
        assertEquals("NM", message.getTypeCode());
        assertEquals("wv:bob", message.getValue("SE"));
        assertEquals("x < y & z", message.getValue("MC"));
        assertEquals("m5", message.getValue("MI"));
        ParsedDocument request = message.getNextItem();
        assertEquals("PR", request.getTypeCode());
        assertEquals("8", request.getTitle());
        assertEquals("S1", request.getSummary());
        assertEquals("wv:dave", request.getValue("UI"));
        assertNull(request.getNextItem());

        ParsedDocument error = reply("<Status><Result><Code>532</Code><Description>Recipient blocked the sender</Description></Result></Status>");
        assertEquals("ST", error.getTypeCode());
        assertEquals("532", error.getFirstString());
    }

    @Test
    public void signInErrorsEndTheSession() throws Exception
    {
        Gateway gateway = Gateway.start(48080, 0, Map.of("alice", "alice123"));
        try
        {
            select("aim");
            NetworkConfig.setStringSettingFor((short) 103, gateway.url() + "aim", "aim");
            // a wrong password: the challenge is answered, the error reply ends the attempt
            signIn("wrong");
            ImSessionManager session = ImMidlet.instance.connection;
            await("login error", () -> rows().indexOf(text(1012)) >= 0);
            assertFalse(session.isReachable(null));
            assertEquals("", ImSessionManager.getScreenName());

            signIn("alice123");
            await("online", () -> session.isOnline());
            String sessionId = ImSessionManager.getScreenName();
            assertTrue(sessionId.length() > 0);
            session.disconnect(true);
            assertFalse(session.isReachable(null));
            assertEquals("", ImSessionManager.getScreenName());

            // no gateway: after the retries the sign-in ends with the connection error
            gateway.stop();
            signIn("alice123");
            await("connection error", () -> rows().indexOf(text(16)) >= 0);
            assertFalse(session.isReachable(null));
        }
        finally
        {
            gateway.stop();
        }
    }

    @Test
    public void xmlBindingSignsInAndSends() throws Exception
    {
        Gateway gateway = Gateway.start(48080, 0, Map.of("alice", "alice123", "bob", "bob123"));
        try
        {
            // the XML login sends the password itself: it has no place for the MD5 challenge (setting 142)
            select("aim");
            NetworkConfig.setStringSettingFor((short) 103, gateway.url() + "aim", "aim");
            NetworkConfig.setIntSetting((short) 119, 1);
            NetworkConfig.setIntSetting((short) 142, 0);
            signIn("alice123");
            ImSessionManager session = ImMidlet.instance.connection;
            await("online", () -> session.isOnline());
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");

            session.sendNickChange("alice", "bob", "a <b> & c", "text/plain", null, 3);
            String[] received = { "" };
            await("message at bob", () -> (received[0] = bob.post("PO")).indexOf("NM") > 0);
            assertTrue(received[0], received[0].indexOf("wv:alice") > 0 && received[0].indexOf("a <b> & c") > 0);
            session.disconnect(true);
        }
        finally
        {
            NetworkConfig.setIntSetting((short) 119, 2);
            NetworkConfig.setIntSetting((short) 142, 1);
            gateway.stop();
        }
    }

    private static void signIn(String password)
    {
        AppContext.engine.dispatch(AppContext.packRequest((short) 1, "alice", password, "aim", false, AppContext.packCloseRequest(),
                AppContext.packFlagRequest(true), AppContext.packBackRequest()));
    }

    @Test
    public void fiveAccountsAreStoredPerNetwork() throws Exception
    {
        select("yahoo");
        NetworkConfig.setBooleanSetting((short) 116, false);
        NetworkConfig.setBooleanSetting((short) 117, true);
        NetworkConfig.setBooleanSetting((short) 122, true);
        NetworkConfig.setStringSetting((short) 101, "ann");
        NetworkConfig.setStringSetting((short) 102, "pw1");
        assertEquals(0, AccountListScreen.saveCurrentAccount());
        PersistentStringList rms = new PersistentStringList("ACCT", -1, -1, false);
        assertArrayEquals(new String[] { "ann", "pw1", "", "T", "T", "F" }, rms.getValues("ACCT-yahoo0"));

        // saved again without the password: same slot, the stored flags kept, the password gone
        NetworkConfig.setBooleanSetting((short) 117, false);
        NetworkConfig.setBooleanSetting((short) 122, false);
        assertEquals(0, AccountListScreen.saveCurrentAccount());
        assertArrayEquals(new String[] { "ann", "", "", "T", "T", "F" }, rms.getValues("ACCT-yahoo0"));

        String[] others = { "ben", "cid", "dee", "eve", "fay" };
        for (int i = 0; i < others.length; i++)
        {
            NetworkConfig.setStringSetting((short) 101, others[i]);
            AccountListScreen.saveCurrentAccount();
        }
        assertEquals(5, AccountListScreen.countAccounts());
        assertEquals(-1, AccountListScreen.findAccountIndex("fay"));
        assertEquals(0, rms.getValues("ACCT-yahoo5").length);

        select("msn");
        assertEquals(0, AccountListScreen.countAccounts());
    }
}

package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Account;
import unnamed.Avatar;
import unnamed.ChatController;
import unnamed.ContactList2;
import unnamed.ConversationManager;
import unnamed.DisplayItem;
import unnamed.MessageHistory;
import unnamed.MessengerUtils;
import unnamed.ProtocolStack;
import unnamed.ProtocolTask;
import unnamed.WbxmlParser;

/**
 * The rules Messenger's IMPS jobs rest on: each request ElementNode writes, as the gateway decodes
 * it; WbxmlParser on the gateway's replies and server transactions; MessageDispatcher's handling
 * of finished sequences; the contact list's order and presence; the saved conversations store; the
 * doubled emoticon lists (msn, yah, ovi).
 */
public class MsImpsRulesTest
{
    private static final String TRC = "xmlns=\"http://www.wireless-village.org/TRC1.1\"";
    private static ChatController controller;

    @BeforeClass
    public static void startToHome() throws Exception
    {
        controller = start();
    }

    private static Object codec(String method, Class<?> type, Object arg) throws Exception
    {
        Method m = Class.forName("gateway.CspCodec").getDeclaredMethod(method, type);
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    /** An aim account with session S1 and the login alice/pw. */
    private static Account account()
    {
        Account account = new Account("aim", "http://127.0.0.1/", "", 0, 11, 2, "aim");
        account.setRawWithLength("S1".getBytes(), 2);
        account.groupTree.slotAt(0).setCredentials("alice", "pw", "alice", true, false);
        account.groupTree.setPresence(0);
        account.reloadGroupInfo();
        return account;
    }

    private static ProtocolTask task(int type, Account account)
    {
        ProtocolTask task = ProtocolStack.createSequenceOfType(type, 2, account);
        task.setAccount(account);
        return task;
    }

    /** The request as the gateway decodes it: its transaction content only. */
    private static String decoded(ProtocolTask task) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProtocolTask.setOutput(out);
        if (task.getType() == 285)
        {
            task.setExtraData(11);
        }
        else
        {
            task.addParam(task.getAccount().getRawData(), 11);
        }
        task.complete();
        ProtocolTask.flushPending();
        String xml = (String) codec("toXml", Class.forName("gateway.CspCodec$Node"), codec("decode", byte[].class, out.toByteArray()));
        String content = "<TransactionContent " + TRC + ">";
        return xml.substring(xml.indexOf(content) + content.length(), xml.indexOf("</TransactionContent>"));
    }

    @Test
    public void eachRequestDecodesAsTheGatewayReadsIt() throws Exception
    {
        Account account = account();
        ProtocolTask login = task(285, account);
        login.setLogin(0, "alice", "pw".getBytes(), 600, "aim");
        login.clientKey = "K1";
        assertEquals("<Login-Request><UserID>wv:alice</UserID><ClientID><URL>aim</URL></ClientID><Password>pw</Password>"
                + "<TimeToLive>600</TimeToLive><SessionCookie>K1</SessionCookie></Login-Request>", decoded(login));
        login = task(285, account);
        login.setLogin(1, "alice", "pw".getBytes(), 600, "aim");
        login.clientKey = "K1";
        assertTrue("a digest login asks for the challenge first", decoded(login).indexOf("<DigestSchema>MD5</DigestSchema>") > 0);

        assertEquals("<GetList-Request/>", decoded(task(1040, account)));
        ProtocolTask members = task(1046, account);
        members.setGroupName("wv:alice/friends");
        assertEquals("<ListManage-Request><ContactList>wv:alice/friends</ContactList></ListManage-Request>", decoded(members));
        ProtocolTask add = task(1046, account);
        add.setMessageType((byte) 2);
        add.setGroupName("wv:alice/friends");
        add.title = "bob";
        add.setNickName("Bobby");
        assertEquals("<ListManage-Request><ContactList>wv:alice/friends</ContactList><AddNickList><NickName><Name>Bobby</Name>"
                + "<UserID>wv:bob</UserID></NickName></AddNickList></ListManage-Request>", decoded(add));
        ProtocolTask remove = task(1046, account);
        remove.setMessageType((byte) 3);
        remove.title = "bob";
        remove.names = new Vector();
        remove.names.addElement("wv:alice/friends");
        assertEquals("<ListManage-Request><ContactList>wv:alice/friends</ContactList><RemoveNickList><UserID>wv:bob</UserID>"
                + "</RemoveNickList></ListManage-Request>", decoded(remove));
        ProtocolTask presence = task(1042, account);
        Vector lists = new Vector();
        lists.addElement("wv:alice/friends");
        presence.setChanges(lists, "", null);
        assertTrue(decoded(presence).startsWith("<GetPresence-Request><ContactList>wv:alice/friends</ContactList><PresenceSubList"));

        ProtocolTask away = task(1052, account);
        away.setNewStatus(10);
        assertTrue(decoded(away).indexOf("<UserAvailability><Qualifier>T</Qualifier><PresenceValue>NOT_AVAILABLE</PresenceValue>") > 0);
        ProtocolTask invisible = task(1052, account);
        invisible.setNewStatus(12);
        assertTrue(decoded(invisible).indexOf("<OnlineStatus><Qualifier>T</Qualifier><PresenceValue>F</PresenceValue></OnlineStatus>"
                + "</PresenceSubList>") > 0);
        ProtocolTask text = task(1052, account);
        text.setNewStatus(9);
        text.setStatusMessage("at lunch", true);
        assertTrue("the text alone", decoded(text).indexOf("<PresenceSubList xmlns=\"http://www.wireless-village.org/PA1.1\"><StatusText>"
                + "<Qualifier>T</Qualifier><PresenceValue>at lunch</PresenceValue></StatusText></PresenceSubList>") > 0);

        ProtocolTask answer = task(1050, account);
        answer.setNotify(true, "carol");
        assertEquals("<PresenceAuth-User><UserID>wv:carol</UserID><Acceptance>T</Acceptance></PresenceAuth-User>", decoded(answer));
        ProtocolTask create = task(1032, account);
        create.setGroupName("wv:alice/work");
        assertEquals("<CreateList-Request><ContactList>wv:alice/work</ContactList></CreateList-Request>", decoded(create));
        ProtocolTask message = task(1559, account);
        message.setTransfer(null, "bob", "hi <b>");
        String sent = decoded(message);
        assertTrue(sent, sent.indexOf("<ContentSize>6</ContentSize><Recipient><User><UserID>wv:bob</UserID></User></Recipient>") > 0);
        assertTrue(sent, sent.endsWith("<ContentData>hi &lt;b&gt;</ContentData></SendMessage-Request>"));
        ProtocolTask block = task(1542, account);
        block.title = "bob";
        block.setBlocked(true);
        assertEquals("<BlockEntity-Request><BlockList><InUse>T</InUse><AddList><UserID>wv:bob</UserID></AddList></BlockList>"
                + "</BlockEntity-Request>", decoded(block));
        block.setBlocked(false);
        assertTrue(decoded(block).indexOf("<RemoveList><UserID>wv:bob</UserID></RemoveList>") > 0);
        assertEquals("<GetBlockedList-Request/>", decoded(task(1547, account)));
        assertEquals("<Polling-Request/>", decoded(task(33, account)));
        assertEquals("<Logout-Request/>", decoded(task(287, account)));
    }

    /** A reply in session S1 holding these transactions, encoded as the gateway encodes it. */
    private static ByteArrayInputStream reply(String transactions) throws Exception
    {
        Object node = codec("parseXml", byte[].class, ("<WV-CSP-Message xmlns=\"http://www.wireless-village.org/CSP1.1\"><Session>"
                + "<SessionDescriptor><SessionType>Inband</SessionType><SessionID>S1</SessionID></SessionDescriptor>" + transactions
                + "</Session></WV-CSP-Message>").getBytes("UTF-8"));
        return new ByteArrayInputStream((byte[]) codec("encode", Class.forName("gateway.CspCodec$Node"), node));
    }

    private static String transaction(String mode, Object id, String primitive)
    {
        return "<Transaction><TransactionDescriptor><TransactionMode>" + mode + "</TransactionMode><TransactionID>" + id
                + "</TransactionID></TransactionDescriptor><TransactionContent " + TRC + ">" + primitive + "</TransactionContent></Transaction>";
    }

    private static String presence(String user, String online, String availability, String text)
    {
        return "<Presence><UserID>wv:" + user + "</UserID><PresenceSubList xmlns=\"http://www.wireless-village.org/PA1.1\"><OnlineStatus>"
                + "<Qualifier>T</Qualifier><PresenceValue>" + online + "</PresenceValue></OnlineStatus><UserAvailability><Qualifier>T"
                + "</Qualifier><PresenceValue>" + availability + "</PresenceValue></UserAvailability>" + (text == null ? "" : "<StatusText>"
                + "<Qualifier>T</Qualifier><PresenceValue>" + text + "</PresenceValue></StatusText>") + "</PresenceSubList></Presence>";
    }

    @Test
    public void repliesAndServerTransactionsParse() throws Exception
    {
        Account account = account();
        account.setEncodingType((byte) 1);
        Vector handlers = new Vector();
        WbxmlParser parser = new WbxmlParser(ProtocolStack.getInstance(), handlers);

        // the login's answer names the session the later requests carry
        ProtocolTask login = task(285, account);
        login.setLogin(0, "alice", "pw".getBytes(), 600, "aim");
        login.clientKey = "K1";
        decoded(login);
        handlers.addElement(login);
        parser.parse(reply(transaction("Response", field(login, "transactionId"), "<Login-Response><Result><Code>200</Code>"
                + "<Description>OK</Description></Result><SessionID>S9</SessionID><KeepAliveTime>600</KeepAliveTime></Login-Response>")));
        assertEquals("S9", account.decodeRaw());
        assertEquals(200, login.getStatus());

        // presence: available, discreet (away on aim), offline with its status text
        ProtocolTask presence = task(1042, account);
        presence.setFullRequest(true);
        presence.setLists(null, "alice");
        decoded(presence);
        handlers.addElement(presence);
        parser.parse(reply(transaction("Response", field(presence, "transactionId"), "<GetPresence-Response><Result><Code>200</Code>"
                + "<Description>OK</Description></Result>" + presence("bob", "T", "AVAILABLE", null) + presence("carol", "T", "DISCREET", null)
                + presence("dave", "F", "NOT_AVAILABLE", "gone") + "</GetPresence-Response>")));
        Vector contacts = presence.getContacts();
        assertEquals(3, contacts.size());
        assertEquals("bob 1", ((Avatar) contacts.elementAt(0)).fileName + " " + ((Avatar) contacts.elementAt(0)).type);
        assertEquals("carol 2", ((Avatar) contacts.elementAt(1)).fileName + " " + ((Avatar) contacts.elementAt(1)).type);
        assertEquals("dave 0 gone", ((Avatar) contacts.elementAt(2)).fileName + " " + ((Avatar) contacts.elementAt(2)).type + " "
                + ((Avatar) contacts.elementAt(2)).url);

        // a message the server sends with a poll's answer: a NewMessage, answered by a MessageDelivered
        ProtocolTask poll = task(33, account);
        decoded(poll);
        handlers.removeAllElements();
        handlers.addElement(poll);
        ProtocolStack.getInstance().activeSequence = poll;
        try
        {
            parser.parse(reply(transaction("Request", "70001", "<NewMessage><MessageInfo><MessageID>m1</MessageID><ContentType>"
                    + "text/plain; charset=utf-8</ContentType><ContentSize>2</ContentSize><Sender><User><UserID>wv:bob</UserID></User>"
                    + "</Sender></MessageInfo><ContentData>yo</ContentData></NewMessage>")));
        }
        finally
        {
            ProtocolStack.getInstance().activeSequence = null;
        }
        assertEquals(3, handlers.size());
        ProtocolTask message = (ProtocolTask) handlers.elementAt(0);
        assertEquals(1557, message.getType());
        assertEquals("answered before the poll's end", 1554, ((ProtocolTask) handlers.elementAt(1)).getType());
        assertEquals("bob", ProtocolTask.normalize(message.getSender()));
        assertEquals("yo", message.getText());
    }

    /** Hands the sequence to MessageDispatcher as ProtocolStack does once it is finished. */
    private static void finished(ProtocolTask task) throws Exception
    {
        ((Vector) field(ProtocolStack.getInstance(), "finishedSequences")).addElement(task);
    }

    @Test
    public void dispatcherRoutesFinishedSequences() throws Exception
    {
        Account icq = controller.getItem(1), msn = controller.getItem(2);
        icq.setState((byte) 9);
        msn.setState((byte) 3);
        try
        {
            ProtocolTask dropped = task(1557, icq);
            dropped.setContentId("wv:frank");
            dropped.setTransfer(null, null, "lost");
            dropped.setStatus(-12);
            finished(dropped);
            ProtocolTask message = task(1557, icq);
            message.setContentId("wv:erin");
            message.setTransfer(null, null, "yo");
            message.setStatus(200);
            finished(message);
            ProtocolTask away = task(1052, icq);
            away.setNewStatus(10);
            away.setStatus(200);
            finished(away);
            ProtocolTask login = task(285, msn);
            login.setStatus(409);
            finished(login);

            await("the message stored", () -> icq.getChatSession().getConversation("erin") != null);
            Vector lines = icq.getChatSession().getConversation("erin").getItems();
            assertEquals("yo", ((DisplayItem) lines.elementAt(lines.size() - 1)).text);
            assertNull("a sequence of a blocked account is dropped", icq.getChatSession().getConversation("frank"));
            await("the status confirmed", () -> icq.getConfirmedStatus() == 10);
            await("the refused login signed out", () -> msn.getFlags() == 1);
            assertTrue(box(), awaitBox().startsWith("[1289]"));
        }
        finally
        {
            key(FIRE);
            icq.setState((byte) 1);
            msn.setState((byte) 1);
        }
    }

    @Test
    public void contactListOrdersByPresenceNameAndRecency() throws Exception
    {
        Account account = controller.getItem(0);
        ContactList2 list = account.getSession(false);
        Vector groups = new Vector(), ids = new Vector(), nicks = new Vector();
        groups.addElement("wv:alice/friends");
        list.syncGroups(groups);
        for (String id : new String[] { "dave", "bob", "carol" })
        {
            ids.addElement(id);
            nicks.addElement(id);
        }
        list.setMembers("wv:alice/friends", ids, nicks);
        list.updateVisibleList();
        assertEquals("nobody online: the list's placeholder, offline ones in the closed offline group",
                "[[556]] '[557]' [wv:alice/friends] '[557]' [[525]]", rows(list));
        list.updateEntry("dave", 9, 0, false, "dave", "", null, null, null);
        list.updateEntry("bob", 1, 0, false, "bob", "", null, null, null);
        list.updateVisibleList();
        assertEquals("online ones by name", "[[556]] '[557]' [wv:alice/friends] bob:1 dave:9 [[525]]", rows(list));
        list.getGroup("[525]").toggleState();
        list.updateVisibleList();
        assertTrue(rows(list), rows(list).endsWith("[[525]] carol:0"));

        ConversationManager chats = account.getChatSession();
        chats.addMessage("carol", "hey", true, null, null, null);
        Thread.sleep(20);
        chats.addMessage("bob", "hi", true, null, null, null);
        list.updateVisibleList();
        assertTrue("chats by recency", rows(list).startsWith("[[556]] bob:1 carol:0 [wv:alice/friends]"));
    }

    @Test
    public void savedConversationsAreKeptListedReplacedAndDeleted() throws Exception
    {
        Account account = controller.getItem(1);
        ConversationManager chats = account.getChatSession();
        chats.addMessage("bob", "first", true, null, null, null);
        MessageHistory chat = chats.getConversation("bob");
        assertTrue(chats.saveConversation(chat, account.getProtocol(), "bob"));
        chats.addMessage("bob", "second", true, null, null, null);
        assertTrue(chats.saveConversation(chat, account.getProtocol(), "bob"));
        assertEquals("[bob]", chats.getSavedConversations(account.getProtocol()).toString());
        assertEquals("the later save replaces the first", "bob|first|bob|second|", lines(chats.loadConversation(account, "bob")));
        chats.deleteSavedConversation(account.getProtocol(), "bob");
        assertEquals(0, chats.getSavedConversations(account.getProtocol()).size());
        assertNull(chats.loadConversation(account, "bob"));
    }

    @Test
    public void doubledEmoticonListMatchesOnlyItsCodes() throws Exception
    {
        // yah (as msn and ovi) lists each code twice: findSmileyIndex maps the second half onto the first
        Account yah = controller.getItem(3);
        yah.setSmileysLoaded(true);
        assertEquals(1, yah.findSmileyIndex(":("));
        assertEquals("plain text is no emoticon", 0, MessengerUtils.matchEmoticonLength(yah, "first".toCharArray(), 1));
        assertEquals(1, MessengerUtils.matchEmoticonLength(yah, "a :( b".toCharArray(), 2));
    }
}

package com.oz.mobile.libraries.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.Account;
import unnamed.Avatar;
import unnamed.ContactListLoader;
import unnamed.HttpManager;
import unnamed.JsonObject;
import unnamed.KeyValue;
import unnamed.NotificationFetcher;
import unnamed.NullMessageHandler;
import unnamed.ParseException;
import unnamed.PasswordTokenFetcher;
import unnamed.ProtocolTask;
import unnamed.SendMessageRequest;

/**
 * The rules Messenger's Yahoo jobs rest on: the JSON the handlers read and write, the notification
 * poll's kinds and sequence numbers, and the error replies. A local HTTP server answers the handlers
 * with the replies given to it.
 */
public class MsYahooRulesTest
{
    private static HttpServer server;
    private static final List<String> replies = new ArrayList<>(), requests = new ArrayList<>();

    @BeforeClass
    public static void serve() throws Exception
    {
        MsDriver.start();   // the device and settings the classes' constants need
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            byte[] body = replies.remove(0).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @AfterClass
    public static void stop()
    {
        server.stop(0);
    }

    /** A request of the type for a signed-in account (cookie, crumb, session id, host). */
    private static ProtocolTask task(int type)
    {
        String base = "127.0.0.1:" + server.getAddress().getPort() + "/yahoo";
        Account account = new Account("ovi", "http://" + base, "", 0, 12, 3, "Ovi");
        account.setFirstName("Y=y1 T=t1");
        account.setLastName("cr+1");
        account.setRawWithLength("sid1".getBytes(), 4);
        account.setPhone(base);
        ProtocolTask task = new NullMessageHandler(type, 3, account);
        task.setAccount(account);
        return task;
    }

    @Test
    public void jsonRepliesParseAndBodiesEscape() throws Exception
    {
        JsonObject reply = new JsonObject(" {\"groups\":[{\"group\":{\"name\":\"Friends\",\"contacts\":[{\"contact\":{\"id\":\"bob\","
                + "\"addressbook\":{\"nickname\":\"B\\\"o\\\\b \\u00e9\\/\\n\"},\"presence\":{\"presenceState\":-1}}}]}},{\"group\":{}}],"
                + "\"total\":\"2\",\"ok\":true,\"none\":null,\"big\":4000000000,\"f\":1.5} ");
        JsonObject contact = reply.getArray("groups").getJsonObject(0).getObject("group").getArray("contacts").getJsonObject(0)
                .getObject("contact");
        assertEquals("B\"o\\b \u00e9/\n", contact.getObject("addressbook").getString("nickname"));
        assertEquals(-1, contact.getObject("presence").getInt("presenceState"));
        assertEquals(2, reply.getArray("groups").length());
        assertFalse(reply.getArray("groups").getJsonObject(1).getObject("group").has("contacts"));
        assertEquals(2, reply.getInt("total"));   // counts come as text
        assertEquals("true", reply.getString("ok"));
        assertEquals("null", reply.getString("none"));
        assertEquals("4000000000", reply.getString("big"));
        assertEquals(1, reply.getInt("f"));

        // malformed replies and values of the wrong kind raise ParseException
        for (String bad : new String[] { "", "[1]", "{\"a\":1", "{\"a\":1} x", "{\"a\":\"b}", "{\"a\":\"\\q\"}", "{a:1}",
                "{\"a\":[1 2]}", "{\"a\" 1}", "{\"a\":}", "{\"a\":\"\\u12\"}" })
        {
            try
            {
                new JsonObject(bad);
                fail(bad);
            }
            catch (ParseException expected)
            {
            }
        }
        for (String key : new String[] { "missing", "total", "groups" })
        {
            try
            {
                reply.getObject(key);
                fail(key);
            }
            catch (ParseException expected)
            {
            }
        }
        try
        {
            reply.getInt("ok");
            fail();
        }
        catch (ParseException expected)
        {
        }

        // a request body (the message sent) escapes what the reader unescapes
        ProtocolTask send = task(1559);
        send.setTransfer(null, "bob", "say \"hi\" \\ </b>\n\t\u0001");
        String body = new SendMessageRequest(send).getResponse().toString();
        assertEquals("{\"message\":\"say \\\"hi\\\" \\\\ <\\/b>\\n\\t\\u0001\"}", body);
        assertEquals("say \"hi\" \\ </b>\n\t\u0001", new JsonObject(body).getString("message"));
    }

    @Test
    public void notificationsOfEachKindAndTheSequence() throws Exception
    {
        requests.clear();
        replies.clear();
        ProtocolTask poll = task(3007);
        NotificationFetcher fetcher = new NotificationFetcher(poll);
        fetcher.setSequence(41);
        replies.add("{\"@pendingMsg\":\"0\",\"responses\":["
                + "{\"message\":{\"sequence\":41,\"sender\":\"bob\",\"receiver\":\"alice\",\"msg\":\"hi \\u00e9\",\"timeStamp\":1}},"
                + "{\"offlineMessage\":{\"sequence\":42,\"messages\":[{\"message\":{\"sender\":\"carol\",\"msg\":\"later\"}}]}},"
                + "{\"buddyInfo\":{\"sequence\":43,\"contact\":[{\"sender\":\"dave\",\"presenceState\":2,\"clientType\":\"mobile\"},"
                + "{\"sender\":\"erin\",\"presenceState\":99,\"customDNDStatus\":0}]}},"
                + "{\"buddyStatus\":{\"sequence\":44,\"sender\":\"bob\",\"presenceState\":999,\"presenceMessage\":\"out\"}},"
                + "{\"logOff\":{\"sequence\":45,\"buddy\":\"frank\"}},"
                + "{\"buddyAuthorize\":{\"sequence\":46,\"sender\":\"gina\",\"receiver\":\"alice\"}},"
                + "{\"buddyAuthorize\":{\"sequence\":47,\"sender\":\"hal\",\"authState\":2}},"
                + "{\"buddyAuthorize\":{\"sequence\":48,\"sender\":\"ivan\",\"authState\":1}},"
                + "{\"sysMsg\":{\"sequence\":49,\"msg\":\"maintenance\"}}]}");
        fetcher.poll(new HttpManager());
        assertEquals(List.of("GET /yahoo/v1/notifications?c=cr%2B1&sid=sid1&seq=41&count=100"), requests);
        requests.clear();
        replies.clear();

        // messages (new, offline, system) in order, for the dispatcher to open
        StringBuilder messages = new StringBuilder();
        for (Object o : poll.offlineMessages)
        {
            messages.append(((KeyValue) o).getKey()).append(':').append(((KeyValue) o).getValue()).append(' ');
        }
        assertEquals("bob:hi \u00e9 carol:later null:maintenance ", messages.toString());

        // presence: one entry per user, the last change winning (busy 9, away 6, offline 0, available 1)
        StringBuilder presence = new StringBuilder();
        for (String user : new String[] { "bob", "dave", "erin", "frank" })
        {
            for (Object o : poll.pending)
            {
                Avatar a = (Avatar) o;
                if (a.fileName.equals(user))
                {
                    presence.append(user).append('=').append(a.type).append('/').append(a.state).append('/').append(a.url).append(' ');
                }
            }
        }
        assertEquals(4, poll.pending.size());
        assertEquals("bob=6/7/out dave=9/4/ erin=1/7/ frank=0/7/null ", presence.toString());

        // authorisation requests, but not those already granted (authState 1)
        assertEquals(2, poll.requests.size());
        ProtocolTask request = (ProtocolTask) poll.requests.elementAt(0), answered = (ProtocolTask) poll.requests.elementAt(1);
        assertEquals(1049, request.getType());
        assertEquals("gina", request.getSender());
        assertEquals("hal", answered.getStatusText());
        assertFalse(answered.isNotify());

        // the next poll asks from the one after the last sequence seen
        assertEquals(50, poll.getAccount().getUnreadCount());
        assertFalse(poll.getAccount().syncPending);
        assertEquals(200, poll.getStatus());
    }

    @Test
    public void errorRepliesSetTheStatus() throws Exception
    {
        requests.clear();
        replies.clear();
        // error{code, description}: the status and the text shown; errCode: an HTTP-like status
        String[][] cases = { { "{\"error\":{\"code\":\"28\",\"detail\":\"d\",\"description\":\"Session gone\"}}", "600" },
                { "{\"error\":{\"code\":\"3\",\"detail\":\"d\",\"description\":\"No such user\"}}", "531" },
                { "{\"error\":{\"code\":\"2\",\"detail\":\"d\",\"description\":\"Blocked\"}}", "549" },
                { "{\"error\":{\"code\":\"4\",\"detail\":\"d\",\"description\":\"Bad cookie\"}}", "409" },
                { "{\"error\":{\"code\":\"1\",\"detail\":\"d\",\"description\":\"Failed\"}}", "-2" },
                { "{\"error\":{\"code\":\"-1003\",\"detail\":\"d\",\"description\":\"Type\"}}", "415" },
                { "{\"errCode\":1001,\"errDetail\":\"no resource\"}", "404" }, { "{\"errCode\":1002}", "400" },
                { "{\"errCode\":1003}", "403" }, { "{\"errCode\":7}", "500" }, { "{}", "200" } };
        for (String[] c : cases)
        {
            replies.add(c[0]);
            ProtocolTask send = task(1559);
            send.setTransfer(null, "bob", "hi");
            new SendMessageRequest(send).sendMessage(new HttpManager());
            assertEquals(c[0], Integer.parseInt(c[1]), send.getStatus());
            if (c[0].indexOf("description") > 0)
            {
                assertEquals(new JsonObject(c[0]).getObject("error").getString("description"), send.errorText);
            }
        }
        assertEquals("POST /yahoo/v1/message/yahoo/bob?c=cr%2B1&sid=sid1", requests.get(0));
        // -1005 on a message keeps the status it had
        ProtocolTask send = task(1559);
        send.setStatus(0);
        new SendMessageRequest(send).processResponse(new JsonObject("{\"error\":{\"code\":\"-1005\",\"detail\":\"\",\"description\":\"x\"}}"));
        assertEquals(0, send.getStatus());

        // the password token: a reply without it is a wrong password (409), an empty one no service (503)
        ProtocolTask token = task(285);
        token.setLogin(0, "alice", "p&w d".getBytes(), 600, "ovi");
        replies.add("100\r\n");
        new PasswordTokenFetcher(token).fetch(new HttpManager());
        assertEquals(409, token.getStatus());
        replies.add("");
        new PasswordTokenFetcher(token).fetch(new HttpManager());
        assertEquals(503, token.getStatus());
        replies.add("0\r\nmblclt016=tok1\r\n");
        new PasswordTokenFetcher(token).fetch(new HttpManager());
        assertEquals(200, token.getStatus());
        assertEquals("tok1", token.getAuthToken());
        assertEquals("GET /yahoo/config/pwtoken_get?src=mblclt016&login=alice&passwd=p%26w%20d", requests.get(cases.length + 2));
    }

    @Test
    public void contactListThatCannotBeFetchedFails() throws Exception
    {
        // the group list of a host that does not answer: the sign-in must not go on as if it came
        ProtocolTask list = task(1040);
        list.getAccount().setPhone("127.0.0.1:1/yahoo");
        new ContactListLoader(list).fetchGroups(new HttpManager());
        assertEquals(503, list.getStatus());
    }
}

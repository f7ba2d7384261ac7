package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;

import java.util.Enumeration;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;
import unnamed.Account;
import unnamed.Avatar;
import unnamed.ContactGroup;
import unnamed.DisplayItem;
import unnamed.MessageHistory;

/**
 * Job 2 of the Yahoo tile: the contact list's groups with presence from /v1/groups, then a
 * contact's presence change and a new message arriving through the notification poll.
 */
public class MsYahooContactsTest
{
    /** The account's groups by the names the list shows, each with its contacts as id/nickname=presence type/status text. */
    static String groups(Account account)
    {
        StringBuilder text = new StringBuilder();
        for (Object name : account.getSession(false).getGroupNames())
        {
            ContactGroup group = account.getSession(false).getGroup((String) name);
            text.append(" [").append(group.getDisplayName()).append(']');
            for (Enumeration e = group.getItems(); e.hasMoreElements();)
            {
                Avatar contact = (Avatar) e.nextElement();
                text.append(' ').append(contact.fileName).append('/').append(contact.title).append('=').append(contact.type)
                        .append('/').append(contact.caption != null ? contact.caption : contact.url);
            }
        }
        return text.toString().trim();
    }

    @Test
    public void groupsPresenceAndPolledChanges() throws Exception
    {
        Gateway gateway = McDriver.gateway();
        try
        {
            CompactUser alice = new CompactUser(gateway.url() + "imps").login("alice", "alice123");
            alice.post("LM CL=wv:alice/friends AN=((\"Bob B\",wv:bob))");
            alice.post("LM CL=wv:alice/work AN=(wv:carol)");
            alice.post("OR");
            CompactUser bob = new CompactUser(gateway.url() + "imps").login("bob", "bob123");
            bob.post("LM CL=wv:bob/contacts AN=(wv:alice)");   // bob lets alice see him
            bob.post("UP UV=((UA,DI),(CT,\"at work\"))");
            start();
            Account yahoo = toYahooTile();
            signIn("alice", "alice123");
            assertEquals("[contacts] [friends] bob/Bob B=9/at work [work] carol/carol=0/null", groups(yahoo));

            bob.post("UP UV=((UA,AV),(CT,free))");
            await("bob available", () -> groups(yahoo).indexOf("bob/Bob B=1/free") > 0);
            bob.post("SM UI=wv:alice MC=\"hello alice\"");
            await("bob's message", () -> {
                MessageHistory chat = yahoo.getChatSession().getConversation("bob");
                return chat != null && text(chat).indexOf("hello alice") >= 0;
            });
        }
        finally
        {
            gateway.stop();
        }
    }

    /** The lines of a chat as one text (a line is wrapped into several items). */
    static String text(MessageHistory chat)
    {
        StringBuilder text = new StringBuilder();
        for (Object item : chat.getItems())
        {
            text.append(((DisplayItem) item).text);
        }
        return text.toString();
    }
}

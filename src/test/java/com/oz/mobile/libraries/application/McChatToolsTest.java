package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;
import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;
import unnamed.ChatTextUtil;
import unnamed.DisplayManager;
import unnamed.EditScreen;
import unnamed.MenuScreen;

/**
 * The chat's tools on aim: the typed text can be saved as a quick text (text(1076)); the
 * quick-text list (text(1047)) then offers it after the preset ones, and picking it puts it into
 * the input, as picking from the emoticon list (text(1045)) puts the emoticon's text. A long
 * chat scrolls (UP in its lines). Block (text(1029), as on the contact list) asks, blocks at the
 * gateway and turns into unblock (text(1054)). Export (text(46)) saves the
 * chat under a name into the history, which the contact list's menu (text(83)) lists; select
 * shows the saved lines read-only.
 */
public class McChatToolsTest
{
    @Test
    public void quickTextsScrollBlockAndHistory() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            new CompactUser(gateway.url()).login("alice", "alice123").post("LM CL=wv:alice/contacts AN=((Bob,wv:bob))");
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
            bob.post("LM CL=wv:bob/contacts AN=((Alice,wv:alice))");
            startSignedIn("alice", "alice123");
            awaitPlace("bob", "contacts");
            focusContact("bob");
            key(FIRE);
            Form form = (Form) Emulator.await(Form.class);

            // save a quick text, then pick it from the list
            enter("see you");
            Emulator.command(text(1076));
            await("saved notice", () -> rows().indexOf(text(1077)) >= 0);
            key(FIRE);
            Emulator.await(Form.class);
            enter("");

            // the emoticon list (text(1045)): picking its entry puts the emoticon's text into the
            // input (its rows once kept their index where the list's select does not read it)
            Emulator.command(text(1045));
            await("emoticons", () -> rows().indexOf(" " + ChatTextUtil.getEmoticonText(0) + "\n") >= 0);
            keys(DOWN, DOWN, FIRE);
            Emulator.await(Form.class);
            assertEquals(ChatTextUtil.getEmoticonText(0), ((TextField) form.get(1)).getString());
            enter("");
            Emulator.command(text(1047));
            await("quick texts", () -> rows().indexOf("see you") >= 0);
            for (int moves = 0; moves < 12 && !"see you".equals(text(focused())); moves++)
            {
                key(DOWN);
            }
            key(FIRE);
            Emulator.await(Form.class);
            assertEquals("see you ", ((TextField) form.get(1)).getString());
            Emulator.command(text(1085));
            await("sent line", () -> chat().replaceAll("\\s+", " ").indexOf("< see you") >= 0);

            // a long chat: UP in its lines scrolls them, and they still paint (the scroll arrow
            // once read a first scroll item the chat, whose lines are not focusable, lacks)
            for (int i = 0; i < 3; i++)
            {
                enter("the quick brown fox jumps over the lazy dog ".repeat(5));
                Emulator.command(text(1085));
            }
            MenuScreen lines = (MenuScreen) field(EditScreen.instance, "chatForm");
            tab(UP);
            tab(UP);
            assertTrue((Integer) field(lines, "scrollOffset") > 0);
            lines.paint(Image.createImage(DisplayManager.getWidth(), DisplayManager.getHeight()).getGraphics());

            // block from the chat: the question names the chat; then the gateway refuses bob's
            // messages to alice, and the chat offers unblock instead
            Emulator.command(text(1029));
            await("block question", () -> rows().replaceAll("\\s+", " ").indexOf(text(1052, "Bob")) >= 0);
            key(FIRE);
            await("blocked notice", () -> rows().replaceAll("\\s+", " ").indexOf(text(1050, "Bob")) >= 0);
            key(FIRE);
            Emulator.await(Form.class);
            assertTrue(bob.post("SM UI=wv:alice MC=hi").indexOf("ST=(532,") > 0);
            assertTrue(commands(), commands().contains(text(1054) + "\n") && !commands().contains(text(1029) + "\n"));

            // export: the name prompt offers a name after the chat's; saved, then the chat again
            Emulator.command(text(46));
            await("name prompt", () -> rows().startsWith("\n " + text(1075) + "\n"));
            String name = text(focused());
            assertTrue(name, name.indexOf("Bob") >= 0);
            key(FIRE);
            await("saved notice", () -> rows().indexOf(text(1074)) >= 0);
            Emulator.await(Form.class);

            // the history (contact list menu, after leaving the chat, where bob is no longer in
            // his group) lists it; select shows its lines, read-only, under its name
            Emulator.command(text(39));
            awaitContactList();
            menu(text(83));
            await("history list", () -> name.equals(text(focused())));
            key(FIRE);
            await("saved chat", () -> rows().startsWith("\n " + name + "\n"));
            String saved = rows().replaceAll("\\s+", " ");
            assertTrue(saved, saved.indexOf(" < see you < the quick brown fox") > 0 && saved.endsWith("lazy dog "));
            await("back key alone", () -> softKeys().startsWith("- | - | ") && !softKeys().endsWith("- | - | - | "));
        }
        finally
        {
            gateway.stop();
        }
    }
}

package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;

/**
 * The chat's quick texts on aim: the typed text can be saved as a quick text (text(1076)); the
 * quick-text list (text(1047)) then offers it after the preset ones, and picking it puts it into
 * the input.
 */
public class McChatToolsTest
{
    @Test
    public void saveAndPickQuickText() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            new McUser(gateway.url()).login("alice", "alice123").post("LM CL=wv:alice/contacts AN=((Bob,wv:bob))");
            McUser bob = new McUser(gateway.url()).login("bob", "bob123");
            bob.post("LM CL=wv:bob/contacts AN=((Alice,wv:alice))");
            Emulator.start(MobileClient.class.getName());
            await("account list", () -> rows().indexOf(text(121)) >= 0);
            key(FIRE);
            signIn("alice", "alice123");
            awaitContactList();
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
            Emulator.command(text(1047));
            await("quick texts", () -> rows().indexOf("see you") >= 0);
            for (int moves = 0; moves < 12 && !"see you".equals(text(focused())); moves++)
            {
                key(DOWN);
            }
            key(FIRE);
            Emulator.await(Form.class);
            assertEquals("see you ", ((TextField) form.get(1)).getString());
        }
        finally
        {
            gateway.stop();
        }
    }
}

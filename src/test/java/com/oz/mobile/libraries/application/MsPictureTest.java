package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import gateway.Gateway;
import unnamed.Account;
import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.CameraScreen;
import unnamed.ChatController;
import unnamed.ImageGrid;

/**
 * Own pictures of a signed-in account (alice on aim): one chosen from the phone's files (the file
 * picker stand-in picks from the folder fileui.dir names), checked against AppConstants' size
 * limits, scaled by the image service and sent to the network, where another user sees it; one
 * taken with the camera screen (1057) the same way; the picker's type and size rule.
 */
public class MsPictureTest
{
    private static Gateway gateway;
    private static ChatController c;
    private static Account aim;
    private static File root;

    @BeforeClass
    public static void signedInAsAlice() throws Exception
    {
        gateway = McDriver.gateway();
        c = start();
        // alice's account link, as another instance hands it in
        link("alice", "alice123", "aim");
        await("aim signed in", () -> c.currentAccount.isProtocol("aim") && c.currentAccount.getFlags() >= 9);
        aim = c.currentAccount;
        Thread.sleep(2000);
        while (box() != null)
        {
            key(FIRE);
        }
        root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
    }

    /** Picks an entry of the contact list's account submenu. */
    private static void command(short id) throws Exception
    {
        home();
        key(LEFT_SOFT);
        pick(label(AppConstants2.MENU_GROUP));
        pick(label(id));
    }

    /** Back to the contact list, no message box open. */
    private static void home() throws Exception
    {
        while (box() != null)
        {
            key(FIRE);
        }
        while (screen() != c.chatView)
        {
            key(RIGHT_SOFT);
        }
    }

    /** Waits for the own picture to be set and another user (bob) to see it at the gateway. */
    private static void assertPictureSent() throws Exception
    {
        await("the own picture", () -> aim.avatarSet);
        assertEquals(60, aim.avatarImage.getWidth());
        assertEquals(40, aim.avatarImage.getHeight());
        // the picture alice published, as the gateway keeps it
        Object state = field(((java.util.List<?>) field(gateway, "bindings")).get(0), "state");
        await("the picture at the gateway", () -> {
            for (Object user : ((java.util.Map<?, ?>) field(state, "users")).values())
            {
                Object picture = ((java.util.Map<?, ?>) field(user, "presence")).get("SC");
                if (String.valueOf(field(user, "id")).endsWith("alice") && picture != null && picture.toString().indexOf("image/jpeg") > 0)
                {
                    return true;
                }
            }
            return false;
        });
        // the notice of the status update comes and goes by itself
        Thread.sleep(1500);
        await("no message box", () -> box() == null);
    }

    @Test
    public void fromTheFiles() throws Exception
    {
        File big = new File(root, "big"), pictures = new File(root, "pictures");
        big.mkdirs();
        pictures.mkdirs();
        Files.write(new File(big, "big.png").toPath(), new byte[AppConstants.fileSizeLimits[2] + 1]);
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpeg", new File(pictures, "me.jpg"));
        aim.avatarSet = false;
        System.setProperty("fileui.dir", "file:///c/big/");
        command(AppConstants.protocolCode106);
        assertEquals("[450]", awaitBox());
        assertFalse(aim.avatarSet);
        key(FIRE);
        System.setProperty("fileui.dir", "file:///c/pictures/");
        command(AppConstants.protocolCode106);
        assertPictureSent();
    }

    @Test
    public void fromTheCamera() throws Exception
    {
        aim.avatarSet = false;
        new File(root, "photos").mkdirs();
        command(AppConstants.protocolCode166);
        await("the camera's preview", () -> screen() instanceof CameraScreen && screen().getScreenId() == 1057
                && Boolean.TRUE.equals(field(screen(), "running")));
        key(FIRE);
        assertPictureSent();
        assertFalse(screen() instanceof CameraScreen);
    }

    @Test
    public void sentInAChat() throws Exception
    {
        File chosen = new File(root, "chosen");
        chosen.mkdirs();
        for (String name : new String[] { "a.jpg", "b.jpg", "c.png" })
        {
            ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), name.endsWith("png") ? "png" : "jpeg", new File(chosen, name));
        }
        home();
        System.setProperty("fileui.dir", "file:///c/chosen/");
        c.openContact("aim", "wv:bob");
        await("the chat with bob", () -> screen() == c.chatScreen && c.chatScreen != null);
        key(LEFT_SOFT);
        pick(label(AppConstants.protocolCode104));
        await("the three pictures", () -> screen() instanceof ImageGrid && ((boolean[]) field(screen(), "selected")).length == 3);
        key(FIRE);
        keys(DOWN, DOWN, FIRE);
        await("the chat again", () -> screen() == c.chatScreen);
        // one picture: DOWN from it reaches the send label
        File one = new File(root, "one");
        one.mkdirs();
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpeg", new File(one, "d.jpg"));
        System.setProperty("fileui.dir", "file:///c/one/");
        key(LEFT_SOFT);
        pick(label(AppConstants.protocolCode104));
        await("the one picture", () -> screen() instanceof ImageGrid && ((boolean[]) field(screen(), "selected")).length == 1);
        keys(DOWN, FIRE);
        await("the chat again", () -> screen() == c.chatScreen);
        Object state = field(((java.util.List<?>) field(gateway, "bindings")).get(0), "state");
        await("three pictures for bob", () -> {
            StringBuilder got = new StringBuilder();
            for (Object user : ((java.util.Map<?, ?>) field(state, "users")).values())
            {
                if (String.valueOf(field(user, "id")).endsWith("bob"))
                {
                    for (Object notice : (java.util.Collection<?>) field(user, "inbox"))
                    {
                        got.append(field(notice, "contentType")).append(' ').append(field(notice, "encoding")).append(';');
                    }
                }
            }
            return got.toString().equals("image/jpeg BASE64;image/png BASE64;image/jpeg BASE64;");
        });
    }

    @Test
    public void picturesAreCheckedByTypeAndSize()
    {
        assertTrue(ChatController.isPictureAllowed("image/jpeg", 0x80000));
        assertTrue(ChatController.isPictureAllowed("image/JPG", 1000));
        assertTrue(ChatController.isPictureAllowed("image/png", 0x80000));
        assertFalse(ChatController.isPictureAllowed("image/jpeg", 0x80001));
        assertFalse(ChatController.isPictureAllowed("image/gif", 0x80001));
        assertFalse(ChatController.isPictureAllowed("image/bmp", 10));
        assertFalse(ChatController.isPictureAllowed("audio/midi", 10));
    }
}

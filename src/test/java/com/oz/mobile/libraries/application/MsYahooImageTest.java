package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import gateway.Gateway;
import unnamed.Account;
import unnamed.AppContext;
import unnamed.Avatar;
import unnamed.ChatController;
import unnamed.ChatForm;
import unnamed.ContactHeader;

/**
 * Job 5 of the Yahoo tile: bob's display image (set by another client of his) is fetched when
 * alice opens the chat with him, and shown in the chat's status bar under its title.
 */
public class MsYahooImageTest
{
    /** Sets the user's display image as another client of the user does: sign-in calls, then setImage. */
    static byte[] setDisplayImage(Gateway gateway, String user, String password) throws Exception
    {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String base = gateway.yahooUrl();
        String token = MsYahooSignInTest.get(base + "/config/pwtoken_get?src=mblclt016&login=" + user + "&passwd=" + password, "")
                .split("=")[1].trim();
        String[] cookie = MsYahooSignInTest.get(base + "/config/pwtoken_login?src=mblclt016&token=" + token, "").split("\r\n");
        HttpURLConnection http = (HttpURLConnection) new URL(base + "/v1/displayImage/custom/yahoo/" + user + "?setImage=1").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Cookie", cookie[1] + " " + cookie[2]);
        http.setRequestProperty("Content-Type", "image/png");
        http.getOutputStream().write(png.toByteArray());
        http.getInputStream().readAllBytes();
        return png.toByteArray();
    }

    @Test
    public void contactsDisplayImageInTheChatHeader() throws Exception
    {
        Gateway gateway = McDriver.gateway();
        try
        {
            MsYahooChatTest.friends(gateway);   // bob online for alice
            byte[] png = setDisplayImage(gateway, "bob", "bob123");
            start();
            Account yahoo = toYahooTile();
            signIn("alice", "alice123");
            MsYahooChatTest.select(yahoo, "bob");
            key(FIRE);
            Avatar contact = yahoo.getSession(false).findContact("bob");
            await("bob's image", () -> contact.image != null);
            assertArrayEquals(png, contact.data);
            Image stock = AppContext.resources.getImage(ChatController.getInstance().getNetworkImagePath(yahoo, "/avatar"));
            await("the image in the header", () -> field(ContactHeader.getInstance(), "avatar") != null);
            assertNotSame(stock, field(ContactHeader.getInstance(), "avatar"));
            // the chat screen shows it: its status bar under the title holds the (black) picture at its right end
            ContactHeader bar = ContactHeader.getInstance();
            int[] pixel = painted(ChatForm.screenWidth - 2 - (Integer) field(bar, "avatarWidth") / 2,
                    screen().headerHeight - bar.getRowHeight() / 2, 1, 1);
            assertEquals(0, pixel[0] & 0xFFFFFF);
        }
        finally
        {
            gateway.stop();
        }
    }
}

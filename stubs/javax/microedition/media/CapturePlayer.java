/*
 * Stand-in for a capture player of the Mobile Media API ("capture://image", "capture://video",
 * "capture://audio"), which the emulator lacks: the phone has no camera here. It goes through the
 * player states; its VideoControl (image and video only) keeps the preview's place on the screen
 * and answers a snapshot with a blank white picture of the asked size ("width=" and "height=" in
 * the type, else the preview size), encoded as the type asks (JPEG unless "image/png").
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class CapturePlayer implements Player, VideoControl
{
    private final boolean video;
    private int state = UNREALIZED;
    private int width = 160;
    private int height = 120;

    CapturePlayer(String locator)
    {
        video = !locator.startsWith("capture://audio");
    }

    public void realize()
    {
        if (state == UNREALIZED)
        {
            state = REALIZED;
        }
    }

    public void prefetch()
    {
        realize();
        if (state == REALIZED)
        {
            state = PREFETCHED;
        }
    }

    public void start()
    {
        prefetch();
        state = STARTED;
    }

    public void stop()
    {
        if (state == STARTED)
        {
            state = PREFETCHED;
        }
    }

    public void deallocate()
    {
        if (state == PREFETCHED)
        {
            state = REALIZED;
        }
    }

    public void close()
    {
        state = CLOSED;
    }

    public long setMediaTime(long now)
    {
        return 0;
    }

    public long getMediaTime()
    {
        return TIME_UNKNOWN;
    }

    public int getState()
    {
        return state;
    }

    public long getDuration()
    {
        return TIME_UNKNOWN;
    }

    public String getContentType()
    {
        return video ? "image/jpeg" : "audio/x-wav";
    }

    public void setLoopCount(int count)
    {
    }

    public void addPlayerListener(PlayerListener listener)
    {
    }

    public void removePlayerListener(PlayerListener listener)
    {
    }

    public Control[] getControls()
    {
        return video ? new Control[] {this} : new Control[0];
    }

    public Control getControl(String type)
    {
        return video && (type.equals("VideoControl") || type.endsWith(".VideoControl")) ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg)
    {
        return null;
    }

    public void setDisplayLocation(int x, int y)
    {
    }

    public void setDisplaySize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public void setDisplayFullScreen(boolean fullScreenMode)
    {
    }

    public void setVisible(boolean visible)
    {
    }

    public byte[] getSnapshot(String imageType) throws MediaException
    {
        if (state == CLOSED || state == UNREALIZED)
        {
            throw new MediaException("no preview");
        }
        String type = imageType == null ? "" : imageType;
        int w = number(type, "width=", width);
        int h = number(type, "height=", height);
        BufferedImage picture = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, picture.getWidth(), picture.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            ImageIO.write(picture, type.indexOf("image/png") >= 0 ? "png" : "jpeg", out);
        }
        catch (IOException e)
        {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }

    private static int number(String type, String key, int fallback)
    {
        int at = type.indexOf(key);
        if (at < 0)
        {
            return fallback;
        }
        int end = at + key.length();
        while (end < type.length() && Character.isDigit(type.charAt(end)))
        {
            end++;
        }
        return end > at + key.length() ? Integer.parseInt(type.substring(at + key.length(), end)) : fallback;
    }
}

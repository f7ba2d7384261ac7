/*
 * Stand-in for the phone's image processing service ("localmsg://nokia.image-processing"): Scale
 * reads the picture file named (a path below file:///), draws the whole picture, its aspect kept,
 * centred on a white image of the asked size (max_hres x max_vres) and writes that as a JPEG
 * beside it ("<name>_<w>x<h>.jpg"); the answer is "Complete" with the new file's path, or "Error"
 * when the file cannot be read as a picture.
 */
package org.microemu.cldc.localmsg;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

final class ImageService extends Service
{
    byte[] answer(String event, DataDecoder in) throws IOException
    {
        if (!event.equals("Scale"))
        {
            return null;
        }
        long id = in.getInteger(2);
        String file = in.getString(11);
        in.getStart(15);
        int height = (int) in.getInteger(5);
        int width = (int) in.getInteger(5);
        String scaled;
        try
        {
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(Files.read("file:///" + file)));
            if (picture == null || width <= 0 || height <= 0)
            {
                throw new IOException("not a picture: " + file);
            }
            BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = result.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            double scale = Math.min((double) width / picture.getWidth(), (double) height / picture.getHeight());
            int w = Math.max(1, (int) Math.round(picture.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(picture.getHeight() * scale));
            g.drawImage(picture, (width - w) / 2, (height - h) / 2, w, h, null);
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(result, "jpeg", jpeg);
            int dot = file.lastIndexOf('.');
            scaled = (dot > file.lastIndexOf('/') ? file.substring(0, dot) : file) + "_" + width + "x" + height + ".jpg";
            Files.write("file:///" + scaled, jpeg.toByteArray());
        }
        catch (IOException e)
        {
            return end(reply(event, 2, id, "Error"));
        }
        DataEncoder out = reply(event, 2, id, "Complete");
        out.put(11, "filename", scaled);
        return end(out);
    }
}

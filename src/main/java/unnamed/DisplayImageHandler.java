package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Uploads a display image when imageData is set, otherwise looks up and downloads one.
 */
public final class DisplayImageHandler extends ResponseHandler
{
    private byte imageData[];
    private String imageId;
    private String imageSize;
    private String imageFormat;
    private String imageUrl;
    private String checksum;
    private int imageType;

    public DisplayImageHandler(ProtocolTask pc)
    {
        imageData = null;
        imageSize = "medium";
        imageFormat = "png";
        imageType = 0;
        imageUrl = null;
        checksum = null;
        super.client = pc;
        // The account's sort order selects the image kind: 1 is avatar, 2 is custom.
        imageType = ((ProtocolTask)super.client).getAccount().getSortOrder();
    }

    public final void setImageData(byte abyte0[])
    {
        imageData = abyte0;
    }

    public final void setImageId(String s)
    {
        imageId = s;
    }

    public final ProtocolTask execute(HttpManager httpmanager)
        throws ParseException
    {
        if(imageData != null)
        {
            String s = uploadImage(httpmanager);
            try
            {
            if(!MiscUtil.isNullOrEmpty(s))
            {
                // indexOf > 0 means a marker at position 0 is not counted.
                if(s.indexOf("errCode") > 0)
                {
                    JsonObject json = new JsonObject(s);
                    processResponse(json);
                } else
                if(s.indexOf("x-yahoo-msgr-ichecksum") > 0 || s.indexOf("x-yahoo-msgr-imageurl") > 0)
                {
                    // A body carrying the header names is split into lines. Line 1 holds the image
                    // URL and line 2 holds the checksum.
                    Vector vector = MiscUtil.splitByChar(s, '\n');
                    imageUrl = vector.elementAt(1).toString();
                    checksum = vector.elementAt(2).toString();
                } else
                {
                    parseHeaders(httpmanager);
                }
            } else
            {
                parseHeaders(httpmanager);
            }
            }
            finally
            {
                httpmanager.close2();
            }
            // Both values are required. Missing either one marks the task with status 500.
            if(MiscUtil.isNullOrEmpty(imageUrl) || MiscUtil.isNullOrEmpty(checksum))
            {
                super.client.setStatus(500);
            } else
            {
                ((ProtocolTask)super.client).url = imageUrl;
                ((ProtocolTask)super.client).path = checksum;
            }
        } else
        {
            // Uses a HEAD request to learn the image URL, then a GET to fetch the bytes. Nothing
            // is attached when either step yields nothing.
            imageUrl = fetchImageUrl(httpmanager);
            if(!MiscUtil.isNullOrEmpty(imageUrl))
            {
                byte abyte0[] = downloadImage(httpmanager, imageUrl);
                if(abyte0 != null)
                {
                    super.client.setExtra(abyte0);
                }
            }
        }
        return super.client;
    }

    private String fetchImageUrl(HttpManager httpmanager)
    {
        String s = null;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(super.client.getAccount().getUserId() + "/v1/displayImage/");
        Object obj = null;
        // Any other type leaves obj null, and StringBuffer appends it as "null". For type 1 the
        // URL is ".../displayImage/avatar/yahoo/<id>?size=medium&format=png".
        switch(imageType)
        {
        default:
            break;

        case 2: // '\002'
            obj = "custom";
            break;

        case 1: // '\001'
            obj = "avatar";
            break;
        }
        stringbuffer.append(obj);
        stringbuffer.append("/yahoo");
        stringbuffer.append("/");
        stringbuffer.append(imageId);
        stringbuffer.append("?size=");
        stringbuffer.append(imageSize);
        if(!MiscUtil.isNullOrEmpty(imageFormat))
        {
            stringbuffer.append("&format=");
            stringbuffer.append(imageFormat);
        }
        String s1 = stringbuffer.toString();
        httpmanager.setUrl(s1);
        try
        {
            httpmanager.open();
            httpmanager.setMethod("HEAD");
            httpmanager.setHeader("Cookie", super.client.getAccount().getFirstName().trim());
            httpmanager.setHeader("X-Yahoo-Msgr-User-Agent", "YahooMobileMessenger/1.0 (Hooray; 0.1.3.1) (IMEI; Nokia; N9; MeeGo/1.2)");
            byte abyte0[] = httpmanager.readResponse();
            new String(abyte0);
            int i = httpmanager.getResponseCode();
            s = httpmanager.getHeader("X-Yahoo-msgr-imageurl");
        }
        catch(Exception ioexception)
        {
           super.client.setStatus(500);
        }
        finally
        {
            httpmanager.close2();
        }
        return s;
    }

    /**
     * Returns null after an IOException, with status 500 set.
     */
    private byte[] downloadImage(HttpManager httpmanager, String s)
    {
        Object obj = null;
        httpmanager.setUrl(s);
        try
        {
            httpmanager.open();
            httpmanager.setMethod("GET");
            obj = httpmanager.readResponse();
            int i = httpmanager.getResponseCode();
        }
        catch(Exception ioexception)
        {
            super.client.setStatus(500);
        }
        finally
        {
            httpmanager.close2();
        }
        return ((byte []) (obj));
    }

    /**
     * The crumb is URL-encoded into the query. The body is read only when the content length is
     * positive, so otherwise the result is null.
     */
    private String uploadImage(HttpManager httpmanager)
    {
        String s = null;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(super.client.getAccount().getUserId() + "/v1/displayImage/");
        stringbuffer.append("custom");
        stringbuffer.append("/yahoo");
        stringbuffer.append("/");
        stringbuffer.append(imageId);
        stringbuffer.append("?c=");
        stringbuffer.append(ResponseHandler.urlEncode(super.client.getAccount().getLastName()));
        stringbuffer.append("&setImage=1");
        httpmanager.setUrl(stringbuffer.toString());
        try
        {
            httpmanager.open();
            httpmanager.setMethod("POST");
            httpmanager.setHeader("Cookie", super.client.getAccount().getFirstName().trim());
            httpmanager.setHeader("X-Yahoo-Msgr-User-Agent", "YahooMobileMessenger/1.0 (Hooray; 0.1.3.1) (IMEI; Nokia; N9; MeeGo/1.2)");
            if(imageData != null)
            {
                httpmanager.setHeader("Content-Type", super.client.mimeType);
                httpmanager.setHeader("Content-Length", (new StringBuffer()).append("").append(imageData.length).toString());
                OutputStream outputstream = httpmanager.openOutputStream2();
                try
                {
                    outputstream.write(imageData);
                }
                finally
                {
                    outputstream.close();
                }
            }
            if(httpmanager.getContentLength() > 0)
            {
                byte abyte0[] = httpmanager.readResponse();
                s = new String(abyte0);
            }
            int i = httpmanager.getResponseCode();
        }
        catch(IOException ioexception)
        {
            super.client.setStatus(500);
        }
        return s;
    }

    public final void onResponse(JsonObject jsonobject)
        throws ParseException
    {
        processResponse(jsonobject);
    }

    private void parseHeaders(HttpManager httpmanager)
    {
        // Walks headers until the value at index i is null. Keys are matched ignoring case.
        for(int i = 0; httpmanager.getHeaderValueAt(i) != null; i++)
        {
            String s = httpmanager.getHeaderKeyAt(i);
            if(s.equalsIgnoreCase("x-yahoo-msgr-ichecksum"))
            {
                checksum = httpmanager.getHeader("x-yahoo-msgr-ichecksum");
                continue;
            }
            if(s.equalsIgnoreCase("x-yahoo-msgr-imageurl"))
            {
                imageUrl = httpmanager.getHeader("x-yahoo-msgr-imageurl");
            }
        }

    }
}

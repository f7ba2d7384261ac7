/*
 * Fetches or sets an account's display image over HTTP through an HttpManager, and records the
 * outcome on the ProtocolTask it was built with. execute chooses the path by whether setImageData
 * supplied bytes. With bytes, it POSTs them, then takes the image URL and checksum from an error
 * JSON, a newline-separated body or the response headers, and stores them as the task's url and
 * path. Without bytes, it sends a HEAD request to read the image URL header, then GETs the image
 * into the task's extra. Network failures set status 500 on the task rather than throwing.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public final class DisplayImageHandler extends ResponseHandler
{
    private byte imageData[];
    private String imageId;
    private String imageSize;
    private String imageFormat;
    private String imageUrl;
    private String checksum;
    /**
     * Copied from the account's sort order in the constructor. Value 1 selects the avatar URL path
     * and 2 the custom one.
     */
    private int imageType;

    public DisplayImageHandler(ProtocolTask pc)
    {
        imageData = null;
        // Defaults placed in the download query string as size and format.
        imageSize = "medium";
        imageFormat = "png";
        imageType = 0;
        imageUrl = null;
        checksum = null;
        super.client = pc;
        imageType = super.client.getAccount().getSortOrder();
    }

    public final void setImageData(byte data[])
    {
        imageData = data;
    }

    public final void setImageId(String id)
    {
        imageId = id;
    }

    /**
     * Call setImageId first. Also call setImageData to upload; with no data, execute downloads
     * instead.
     */
    public final ProtocolTask execute(HttpManager httpmanager)
        throws ParseException
    {
        if(imageData != null)
        {
            String response = uploadImage(httpmanager);
            try
            {
            if(!MiscUtil.isNullOrEmpty(response))
            {
                // indexOf(...) > 0 needs the marker after the first character, so a body that
                // starts with it falls through to the next branch.
                if(response.indexOf("errCode") > 0)
                {
                    JsonObject json = new JsonObject(response);
                    processResponse(json);
                } else
                if(response.indexOf("x-yahoo-msgr-ichecksum") > 0 || response.indexOf("x-yahoo-msgr-imageurl") > 0)
                {
                    Vector lines = MiscUtil.splitByChar(response, '\n');
                    imageUrl = lines.elementAt(1).toString();
                    checksum = lines.elementAt(2).toString();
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
                // uploadImage leaves the connection open so parseHeaders can still read headers,
                // and this close covers every branch, including a failed JSON parse.
                httpmanager.close();
            }
            // Both values are required. If either is missing the task gets status 500 and its url
            // and path keep their earlier values.
            if(MiscUtil.isNullOrEmpty(imageUrl) || MiscUtil.isNullOrEmpty(checksum))
            {
                super.client.setStatus(500);
            } else
            {
                super.client.url = imageUrl;
                super.client.path = checksum;
            }
        } else
        {
            // Download path. It makes two separate requests, and each helper opens and closes the
            // manager itself.
            imageUrl = fetchImageUrl(httpmanager);
            if(!MiscUtil.isNullOrEmpty(imageUrl))
            {
                // Skipped when the HEAD request gave no URL header. A null download leaves the
                // task's extra unchanged.
                byte image[] = downloadImage(httpmanager, imageUrl);
                if(image != null)
                {
                    super.client.setExtra(image);
                }
            }
        }
        return super.client;
    }

    /**
     * Builds the URL from the account's user id as prefix, sends HEAD and returns the image URL
     * response header. It returns null, with status 500 set, if any exception is thrown.
     */
    private String fetchImageUrl(HttpManager httpmanager)
    {
        String imageLocation = null;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(super.client.getAccount().getUserId() + "/v1/displayImage/");
        Object kind = null;
        // Any other type leaves kind null, and StringBuffer appends it as "null". For type 1 the
        // URL is ".../displayImage/avatar/yahoo/<id>?size=medium&format=png".
        switch(imageType)
        {
        default:
            break;

        case 2: // '\002'
            kind = "custom";
            break;

        case 1: // '\001'
            kind = "avatar";
            break;
        }
        stringbuffer.append(kind);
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
        String url = stringbuffer.toString();
        httpmanager.setUrl(url);
        try
        {
            httpmanager.open();
            httpmanager.setMethod("HEAD");
            // The account's first-name field is sent as the Cookie header. A null there throws
            // inside the try, so it ends as status 500.
            httpmanager.setHeader("Cookie", super.client.getAccount().getFirstName().trim());
            httpmanager.setHeader("X-Yahoo-Msgr-User-Agent", "YahooMobileMessenger/1.0 (Hooray; 0.1.3.1) (IMEI; Nokia; N9; MeeGo/1.2)");
            byte response[] = httpmanager.readResponse();
            new String(response);
            int i = httpmanager.getResponseCode();
            imageLocation = httpmanager.getHeader("X-Yahoo-msgr-imageurl");
        }
        catch(Exception ioexception)
        {
           super.client.setStatus(500);
        }
        finally
        {
            httpmanager.close();
        }
        return imageLocation;
    }

    /**
     * Returns the raw body of a GET to url. If an exception is thrown before the read completes,
     * it returns null and sets status 500.
     */
    private byte[] downloadImage(HttpManager httpmanager, String url)
    {
        Object image = null;
        httpmanager.setUrl(url);
        try
        {
            httpmanager.open();
            httpmanager.setMethod("GET");
            image = httpmanager.readResponse();
            int i = httpmanager.getResponseCode();
        }
        catch(Exception ioexception)
        {
            super.client.setStatus(500);
        }
        finally
        {
            httpmanager.close();
        }
        return ((byte []) (image));
    }

    /**
     * Always targets the custom path, whatever imageType is, and sends the URL-encoded last-name
     * field as c plus setImage=1. Unlike the download helpers, it does not close the manager.
     */
    private String uploadImage(HttpManager httpmanager)
    {
        String response = null;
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
                OutputStream outputstream = httpmanager.openOutputStream();
                try
                {
                    outputstream.write(imageData);
                }
                finally
                {
                    outputstream.close();
                }
            }
            // The body is read only when the response reports a positive content length. Otherwise
            // null is returned, and execute falls back to parseHeaders.
            if(httpmanager.getContentLength() > 0)
            {
                byte body[] = httpmanager.readResponse();
                response = new String(body);
            }
            int i = httpmanager.getResponseCode();
        }
        catch(IOException ioexception)
        {
            super.client.setStatus(500);
        }
        return response;
    }

    public final void onResponse(JsonObject jsonobject)
        throws ParseException
    {
        processResponse(jsonobject);
    }

    /**
     * Walks header indexes from 0 until the value at an index is null, matching names without
     * regard to case, then fetches each matched value again by name.
     */
    private void parseHeaders(HttpManager httpmanager)
    {
        for(int i = 0; httpmanager.getHeaderValueAt(i) != null; i++)
        {
            String key = httpmanager.getHeaderKeyAt(i);
            if(key.equalsIgnoreCase("x-yahoo-msgr-ichecksum"))
            {
                checksum = httpmanager.getHeader("x-yahoo-msgr-ichecksum");
                continue;
            }
            if(key.equalsIgnoreCase("x-yahoo-msgr-imageurl"))
            {
                imageUrl = httpmanager.getHeader("x-yahoo-msgr-imageurl");
            }
        }

    }
}

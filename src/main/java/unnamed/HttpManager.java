/*
 * Sends one request and reads its reply at a time, either through an HttpConnection or, when
 * proxyUrl is non-null, over a raw SocketConnection where the request line, headers and body are
 * built by hand. A caller sets the URL, calls open, adds headers, writes the body to the stream
 * from openOutputStream, then calls readResponse and reads status and headers through the getters.
 * close, or the next open, releases everything. All fields hold the state of the current request,
 * and open is where that state is reset. In socket mode nothing is sent until readResponse, which
 * writes the buffered headers and body and then parses the reply itself.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class HttpManager {
    /**
     * Set by open only when proxyUrl is null; whether it is null picks the mode in setHeader,
     * readResponse, getHeader and the other getters.
     */
    private HttpConnection httpConnection;
    /**
     * Raw connection to proxyUrl, used only when proxyUrl is non-null; close drops it, so open
     * makes a new one for each request.
     */
    private SocketConnection socketConnection;
    private OutputStream outputStream;
    private InputStream inputStream;
    private String url;
    private String proxyUrl;

    /**
     * When false, the next open skips the Content-Type header and sets this back to true, so
     * disableAutoContentType lasts for one request only.
     */
    private boolean autoContentType;
    private String contentType;
    private String method;

    /**
     * Raw reply header text in socket mode, from the status line through the blank line; getHeader
     * searches it. It starts empty, so a lookup before any reply finds nothing.
     */
    private String responseText;
    /**
     * Request line and headers for socket mode; open empties it, and readResponse ends it with a
     * blank line before sending.
     */
    private StringBuffer requestHeaders;
    /**
     * The CRLF CRLF sequence that ends a reply header; readResponse matches incoming bytes against
     * it one position at a time.
     */
    private char[] headerTerminator = new char[]{'\r', '\n', '\r', '\n'};

    /**
     * Parsed from the reply in socket mode only; getContentLength and getResponseCode return these
     * when there is no HttpConnection.
     */
    private int contentLength;
    private int responseCode;
    /**
     * Holds the body in socket mode, because Content-Length must be known before the headers are
     * written.
     */
    private ByteArrayOutputStream requestBody = null;
    /** Counts the connections open() made, so a late close (ClearThread) leaves a newer one alone. */
    int connectionCount;

    public HttpManager() {
        proxyUrl = null;

        autoContentType = true;
        responseText = new String();

        httpConnection = null;
        inputStream = null;
        outputStream = null;

        method = "POST";

    }

    public final void setUrl(String urlString) {
        this.url = urlString;
    }

    public final void clearProxy(String httpUrl) {
        proxyUrl = null;
    }

    public final synchronized void open() {
        // The connection of the last request goes first, unless a ClearThread closed it already.
        close();
        try {
            // Socket mode prepares only the request line here, which always uses POST and ignores
            // the method field; connectionCount is not incremented on this path.
            if (proxyUrl != null) {
                // close above has just set socketConnection to null, so this opens a new socket on
                // each call.
                if (socketConnection == null)
                    socketConnection = (SocketConnection) Connector.open(proxyUrl, Connector.READ_WRITE, true);

                // The buffer is reused across requests; emptying it drops the previous request's
                // headers.
                if (requestHeaders == null) {
                    requestHeaders = new StringBuffer();
                } else {
                    requestHeaders.delete(0, requestHeaders.length());
                }

                requestHeaders.append("POST " + url + " HTTP/1.1\r\n");

                return;
            }
            String connUrl = url;
            String x = "HttpManager.openHttp()---URL---:" + connUrl;

            // Incremented before opening, so a close(int) holding an earlier count no longer
            // matches.
            connectionCount++;
            httpConnection = (HttpConnection) Connector.open(connUrl, Connector.READ_WRITE, true);
            httpConnection.setRequestMethod(method);

            // Content-Type falls back to application/octet-stream when contentType is empty text
            // according to MiscUtil.isEmptyText.
            if (autoContentType) {
                if (MiscUtil.isEmptyText(contentType) == false) {
                    this.setHeader("Content-Type", contentType);
                } else {
                    this.setHeader("Content-Type", "application/octet-stream");
                }
            } else {
                autoContentType = true;
            }
        } catch (Throwable t) {
            // Any failure, including a checked exception from Connector.open, reaches the caller
            // unchanged.
            throw rethrow(t);
        }

    }

    /**
     * The method is stored for the next open and also applied to the current connection; if there
     * is none, or the connection refuses, the exception is kept in x and otherwise ignored.
     */
    public final void setMethod(String method) {

        this.method = method;
        try {
            httpConnection.setRequestMethod(method);
        } catch (Exception ex) {
            x = "HttpManager.setRequestMethod() - " + ex.toString();
        }

    }

    /**
     * The header goes to the HttpConnection when one is open, otherwise it is appended as a header
     * line in socket mode; with neither, it is dropped. Failures are swallowed.
     */
    public final void setHeader(String key, String value) {
        try {
            if (httpConnection != null) {
                httpConnection.setRequestProperty(key, value);
            } else {
                if (proxyUrl != null) {
                    requestHeaders
                            .append(key)
                            .append(": ")
                            .append(value)
                            .append("\r\n");
                }
            }
        } catch (Exception e) {
            x = "HttpManager.setRequestProperty() - " + e.toString();
        }
    }

    /**
     * Releases the socket, the streams and the HttpConnection in that order, each in its own try
     * so that one failing close does not stop the rest; every field is nulled even when its close
     * fails.
     */
    public final void close() {
        try {
            if (socketConnection != null) {
                ((Connection) socketConnection).close();
                // Once the socket is closed, its input stream is only dropped, so the next step
                // does not close it again.
                inputStream = null;
            }
        } catch (Exception ex) {
            x = "HttpManager.closeHTTP():: connection.close() - " + ex.toString();
        }
        socketConnection = null;

        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            x = "HttpManager.closeHTTP():: is.close() - " + e.toString();
        }
        inputStream = null;

        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
            x = "HttpManager.closeHTTP():: os.close() - " + e.toString();
        }
        outputStream = null;

        try {
            if (httpConnection != null) {
                ((Connection) httpConnection).close();
            }
        } catch (Exception e) {
            x = "HttpManager.closeHTTP():: httpConnection.close() - " + e.toString();
        }
        httpConnection = null;
    }

    /** Closes the connection only while it is still the one open() made as the given count. */
    final synchronized void close(int count) {
        if (count == connectionCount) {
            close();
        }
    }

    /**
     * A leftover reply stream is closed first, and an output stream that is already open is
     * returned again rather than reopened.
     */
    public final OutputStream openOutputStream() {
        String host;
        int start = 0;
        int end = 0;

        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream == null) {
                if (socketConnection != null) {
                    if ((start = url.indexOf(':')) != -1) {
                        if ((end = url.indexOf("/", start + 3)) == -1) {
                            host = url.substring(start + 3);
                        } else {
                            host = url.substring(start + 3, end);
                        }

                        this.setHeader("host", host);
                    }
                    // Each call in socket mode returns a fresh buffer, because outputStream stays
                    // null on this path; readResponse sends whatever the latest buffer holds.
                    requestBody = new ByteArrayOutputStream();
                    return requestBody;
                } else {
                    outputStream = ((OutputConnection) httpConnection).openOutputStream();
                    return outputStream;
                }

            } else {
                return outputStream;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * If a reply stream is already open, nothing is read and a one-byte array is returned.
     * Otherwise the result is the whole body, or a one-byte array when a socket reply has no
     * positive Content-Length or the request fails with status 400 or higher.
     */
    public final byte[] readResponse() { //Response header & body is received.
        int b;
        int length = 0;
        byte serverResponse[] = null;
        ByteArrayOutputStream hex = null;
        try {
            if (inputStream == null) {
                //Here header info are collected.

                if (httpConnection != null) {
                    inputStream = ((InputConnection) httpConnection).openInputStream();
                    Thread.sleep(100);
                    // With a known length, exactly that many bytes are read and a stream that ends
                    // early throws EOFException; with length -1 the body is read to the end of the
                    // stream.
                    if ((length = (int) ((ContentConnection) httpConnection).getLength()) != -1) {
                        serverResponse = new byte[length];
                        int readTot = 0;

                        while (readTot < length) {
                            int n = inputStream.read(serverResponse, readTot, length - readTot);
                            if (n == -1) throw new EOFException();
                            readTot += n;
                        }
                        return serverResponse;
                    } else {
                        hex = new ByteArrayOutputStream();
                        while ((b = inputStream.read()) != -1)
                            hex.write(b);
                        return hex.toByteArray();
                    }


                } else {

                    // Only in socket mode does the request go out here: Content-Length comes from
                    // the buffered body, a blank line closes the headers, then headers and body
                    // are written and flushed. Without a body buffer nothing is sent and only the
                    // reply is read.
                    if (requestBody != null) {
                        outputStream = ((OutputConnection) socketConnection).openOutputStream();
                        byte request[] = requestBody.toByteArray();
                        setHeader("content-length", "" + request.length);
                        requestHeaders.append("\r\n");

                        outputStream.write(requestHeaders.toString().getBytes());
                        outputStream.write(request);
                        outputStream.flush();
                    }

                    inputStream = ((InputConnection) socketConnection).openInputStream();

                    // headerEndTest counts how many bytes of CRLF CRLF have matched in a row; a
                    // mismatch sets it back to 0, and reading stops once all four match or the
                    // stream ends.
                    int headerEndTest = 0;
                    StringBuffer sb = new StringBuffer();
                    do {
                        b = inputStream.read();
                        sb.append((char) b);
                        if (b != headerTerminator[headerEndTest]) {
                            headerEndTest = 0;
                            continue;
                        }

                        headerEndTest++;
                    } while (headerEndTest != 4 && b != -1);

                    responseText = sb.toString();
                    try {
                        // The status code is the text between the first two spaces: 'HTTP/1.1 200
                        // OK' gives substring(8, 12) = ' 200', trimmed to 200. A status line that
                        // does not parse sets -1.
                        int startIndex = responseText.indexOf(" ");
                        if (startIndex != -1) {
                            int endIndex = responseText.indexOf(" ", startIndex + 1);
                            responseCode = Integer.parseInt(responseText.substring(startIndex, endIndex).trim());
                        }
                    } catch (Exception e) {
                        x = "HttpManager.getInputStream():: Fetching response code - " + e.toString();
                        responseCode = -1;
                        x = "HttpManager.getInputStream() ---:ex---:" + e;
                    }
                    try {
                        // The key includes the colon, so getHeader returns only the value; a
                        // missing header makes getHeader return null, trim then throws, and the
                        // length becomes 0.
                        contentLength = Integer.parseInt(this.getHeader("Content-Length:").trim());
                    } catch (Exception e) {
                        x = "HttpManager.getInputStream():: Fetching response Length - " + e.toString();
                        contentLength = 0;
                    }

                    //If content length is greater than 0 then data received from server is collected.
                    //NOTE: Here we receive only the body, the header info are skipped.
                    if (contentLength > 0) {

                        serverResponse = new byte[contentLength];
                        int bufferLeft = contentLength;
                        int offset = 0;
                        // Reads until the array is full or the stream ends; an early end leaves
                        // the rest of the array zero.
                        while ((length = inputStream.read(serverResponse, offset, bufferLeft)) != -1) {
                            bufferLeft -= length;
                            offset += length;

                            if (bufferLeft <= 0) {
                                break;
                            }
                        }
                        // inputStream is nulled because readResponse returns early while it is
                        // set.
                        inputStream.close();
                        inputStream = null;

                        return serverResponse;
                    }
                }
            }
        } catch (Exception e) {
            x = "HttpManager.getInputStream():: general - " + e.toString();
            x = "HttpManager.getInputStream() ---:exception---:" + e;
            // A reply with an HTTP error status is no I/O error: callers read its code through
            // getResponseCode (the emulator's connection throws for it on openInputStream).
            if (getResponseCode() < 400) {
                throw rethrow(e);
            }
        }

        return new byte[1];
    }

    private String x;

    /**
     * In socket mode the key is found by a case-sensitive substring search anywhere in the header
     * text, and the value runs from the end of the key to the next CRLF without trimming, so
     * 'Content-Length:' in 'Content-Length: 12\r\n' yields ' 12'. Any failure returns null.
     */
    public final String getHeader(String key) {
        try {
            String data;
            if (httpConnection != null) {
                data = httpConnection.getHeaderField(key);
            } else {
                int indexOf = responseText.indexOf(key);
                if (indexOf == -1)
                    return null;
                int endOfLine = responseText.indexOf("\r\n", indexOf + 1);
                data = responseText.substring(indexOf + key.length(), endOfLine);
            }

            return data;
        } catch (Exception e) {
            x = "HttpManager.getHeaderFields(String) - " + e.toString();
        }

        return null;
    }

    /**
     * Only an HttpConnection keeps indexed headers, so socket mode returns null.
     */
    public final String getHeaderValueAt(int index) {
        try {
            if (httpConnection == null) return null;
            else return httpConnection.getHeaderField(index);
        } catch (Exception e) {
            x = "HttpManager.getHeaderField() - " + e.toString();
        }

        return null;
    }

    /**
     * Without an HttpConnection the call throws, and the empty string is returned as for any other
     * failure.
     */
    public final String getHeaderKeyAt(int i) {
        try {
            return httpConnection.getHeaderFieldKey(i);
        } catch (Exception e) {
            x = "HttpManager.getHeaderFieldKey() - " + e.toString();
        }

        return "";
    }

    /**
     * getLength gives -1 for an unknown length; in socket mode the value parsed by readResponse is
     * returned, 0 when none was parsed.
     */
    public final int getContentLength() {
        if (httpConnection != null) {
            return (int) ((ContentConnection) httpConnection).getLength();
        } else return contentLength;
    }

    /**
     * Returns 0 when the HttpConnection throws; in socket mode it returns the code parsed by
     * readResponse, -1 if the status line was unreadable.
     */
    public final int getResponseCode() {
        int i = 0;
        try {
            if (httpConnection != null) {
                i = httpConnection.getResponseCode();
            } else {
                i = responseCode;
            }
        } catch (Exception e) {
            x = "HttpManager.getResponseCode() - " + e.toString();
        }

        return i;
    }

    /**
     * The argument is ignored: any call disables the header for the next open only.
     */
    public final void disableAutoContentType(boolean b) {
        autoContentType = false;
    }

    /**
     * open sends this as the Content-Type value; empty text falls back to the default.
     */
    public final void setContentType(String s) {
        contentType = s;
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so checked exceptions pass through; the
        // RuntimeException return type lets callers write throw rethrow(t) so the compiler sees
        // that path end.
        throw (T) thrown;
    }

}

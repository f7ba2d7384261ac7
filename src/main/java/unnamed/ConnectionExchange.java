/*
 * Performs one request and reply over a MIDP connection and returns the parsed PartMap. exchange
 * sends the Response's first item as a RequestBundle, choosing socket or HTTP writing by the
 * connection's runtime type. It then reads the reply in 1024-byte chunks through an
 * HttpResponseReader until that yields a result, reporting progress to the response's parser. The
 * connection and both streams are shared fields: streams passed in are reused, missing ones are
 * opened lazily, and exchange closes all three whether it returns or throws.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class ConnectionExchange
{
    /**
     * Holds the partly built response, so the error paths can still return whatever arrived before
     * a failure.
     */
    private final HttpResponseReader reader;
    private Connection connection;
    private OutputStream outputStream;
    private InputStream inputStream;

    public ConnectionExchange(MultipartParser parser, Connection connection, OutputStream outputStream, InputStream inputStream)
    {
        reader = new HttpResponseReader(parser);
        this.connection = connection;
        this.outputStream = outputStream;
        this.inputStream = inputStream;
    }

    /**
     * On IOException this returns the reader's partial response with status 3, or null if nothing
     * was parsed. Other exceptions, including the one thrown on cancel, propagate after the
     * resources are closed.
     */
    public final PartMap exchange(Response response, String requestName, ResponseListener listener) throws Exception
    {
        Object o = null;

        PartMap result;

        try
        {
            try
            {
                sendRequest((RequestBundle)response.items[0]);
                result = readResponse(response, requestName, listener);
            }
            catch (IOException ex)
            {
                if ((result = (PartMap)reader.response) != null)
                {
                    result.status = 3;
                }
            }
        }
        finally
        {
            // Each close swallows its own failure so the remaining resources still get closed and
            // the original exception is not replaced.
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (Throwable ex) {}
            }

            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Throwable ex) {}
            }

            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (Throwable ex) {}
            }
        }

        return result;
    }

    private void sendRequest(RequestBundle bundle) throws IOException
    {
        // A null connection, or one that is neither type, sends nothing, and exchange still goes
        // on to read.
        if (connection != null)
        {
            if (connection instanceof SocketConnection)
            {
                sendOverSocket((SocketConnection)connection, bundle);
            }
            else
            {
                if (connection instanceof HttpConnection)
                {
                    sendOverHttp((HttpConnection)connection, bundle);
                }
            }
        }
    }

    private void sendOverSocket(SocketConnection connection, RequestBundle bundle) throws IOException
    {
        if (outputStream == null)
        {
            outputStream = connection.openOutputStream();
        }

        byte[] body = bundle.toBytes();
        // The body is serialized first because the header needs its length; flush rather than
        // close keeps the socket usable for the reply.
        byte[] header = bundle.buildPostHeader(body.length);
        outputStream.write(header);
        outputStream.write(body);
        outputStream.flush();
    }

    private void sendOverHttp(HttpConnection connection, RequestBundle bundle) throws IOException
    {
        // Request properties must be set before the output stream is opened, as an HttpConnection
        // leaves its setup state once that happens.
        bundle.configureConnection(connection);

        if (outputStream == null)
        {
            outputStream = connection.openOutputStream();
        }

        outputStream.write(bundle.toBytes());
        outputStream.close();
    }

    private PartMap readResponse(Response response, String requestName, ResponseListener listener) throws Exception
    {
        PartMap result = null;

        try
        {
            int started = 0;
            String label = Localizer.getString(194);
            ByteReader buffer;
            (buffer = new ByteReader()).setBuffer(new byte[1024]);
            int offset = 0;
            boolean first = true;

            if (connection instanceof HttpConnection)
            {
                HttpConnection http = (HttpConnection)connection;
                // Headers are read first so contentLength and the status code are known before any
                // body bytes arrive.
                reader.readHeaders(http);

                if (inputStream == null)
                {
                    inputStream = http.openInputStream();
                }

                // With no positive content length, no body is read and the header-only response is
                // returned with status 1.
                if (reader.contentLength <= 0)
                {
                    (result = (PartMap)reader.response).status = 1;
                    return result;
                }
            }

            while (result == null)
            {
                // Cancellation is checked before every chunk; the plain Exception escapes both
                // catch clauses below and the one in exchange.
                if (response.complete)
                {
                    listener.onCancel(response);
                    throw new Exception();
                }

                buffer.reset();
                int read;

                if ((read = inputStream.read(buffer.data)) > 0)
                {
                    // The label switches to requestName at most once, and only when a length was
                    // given and the status is 200; with contentLength -1 the localized label
                    // stays.
                    if ((started == 0) && (reader.contentLength != -1) && (reader.response.statusCode == 200))
                    {
                        label = requestName;
                        started = 1;
                    }

                    if (first)
                    {
                        response.parser.reportProgress(label, reader.getProgress(), null, response.payload);
                        first = false;
                    }
                    else
                    {
                        response.parser.reportProgress(label, reader.getProgress(), null, response.payload);
                    }

                    buffer.setLimit(read);
                    // reader.read returns null until the message is complete, which keeps the loop
                    // going.
                    result = (PartMap)reader.read(buffer);
                    continue;
                }

                // End of stream before completion falls back to the partial response with status
                // 2, or fails if no headers were parsed.
                if (result == null)
                {
                    if ((result = (PartMap)reader.response) != null)
                    {
                        result.status = 2;
                    }
                    else
                    {
                        throw new IOException();
                    }
                }
            }

            response.parser.reportProgress(label, 100, null, response.payload);
        }
        catch (RuntimeException ex)
        {
            // A runtime failure while parsing likewise yields the partial response marked with
            // status 2, or null.
            if (result == null)
            {
                result = (PartMap)reader.response;
            }

            if (result != null)
            {
                result.status = 2;
            }
        }

        return result;
    }
}

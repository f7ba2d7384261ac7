/*
 * Reads an HTTP response a piece at a time, as a state machine that keeps its place between calls.
 * read returns the finished HttpResponse only once the whole message, body included, has been
 * consumed, and returns null until then. The states run from 0 (new message), through the status
 * line (1 to 3) and header lines (4 and 5), to body parsing by the MultipartParser (6) and
 * skipping the rest of the body (7). readHeaders is a second way in: it takes the status and
 * headers from an HttpConnection and starts at the body.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class HttpResponseReader extends LineReader {

    /**
     * Creates each response object and parses the body bytes; it is reset together with this
     * reader.
     */
    private final MultipartParser factory;

    public HttpResponse response;

    /**
     * Declared body length in bytes, or -1 when unknown; with -1 the body is not parsed and the
     * message ends with the current buffer.
     */
    public int contentLength;

    /**
     * Body bytes consumed so far, counted against contentLength.
     */
    private int bytesRead;

    public HttpResponseReader(MultipartParser factory) {
        super();
        this.contentLength = -1;
        this.factory = factory;
    }

    /**
     * Gives the percentage of the body consumed, or 0 when the length is unknown or zero; 100L
     * keeps the product from overflowing an int, e.g. 500 of 2000 bytes gives 25.
     */
    public final int getProgress() {
        if (contentLength == -1)
            return 0;
        else if (contentLength == 0)
            return 0;
        else
            return (int) (100L * bytesRead / contentLength);
    }

    public final void readHeaders(HttpConnection connection)
            throws IOException {
        String headerName = null;
        String headerValue = null;
        int i = 0;
        response = factory.startMessage();
        int code = connection.getResponseCode();
        response.statusCode = code;
        // getLength returns -1 when the length is not known, which matches this reader's marker
        // for an unknown length.
        contentLength = (int) connection.getLength();
        i = 0;
        headerName = null;
        while ((headerName = connection.getHeaderFieldKey(i)) != null) {
            headerValue = connection.getHeaderField(i);
            response.addHeader(headerName, headerValue);
            i++;
        }
        // Skips the status-line and header states, so the next read begins at the body.
        state = 6;
    }

    /**
     * Any runtime failure, such as a number that cannot be parsed, resets the reader before it is
     * rethrown, so the next call starts a new message.
     */
    public final Object read(ByteReader byteReader) {
        try {
            return readBody(byteReader);
        } catch (RuntimeException err) {
            reset();
            throw err;
        }
    }

    private void reset() {
        buffer = null;
        pending = null;
        this.contentLength = -1;
        this.bytesRead = 0;
        state = 0;
        subState = 0;
        factory.reset();
        headerName = null;
    }

    /**
     * The state blocks run one after another, so a single call can move through several states
     * while bytes remain.
     */
    private Object readBody(ByteReader byteReader) {
        if (byteReader == null || !byteReader.hasRemaining()) {
            return null;
        }

        String s = null;
        if (state == 0) {
            response = factory.startMessage();
            state = 1;
        }

        if (state == 1 && byteReader.hasRemaining()) {
            // The first space-separated token of the status line is consumed and not kept.
            readUntil(byteReader, (byte)32, (byte)2);
        }

        if (state == 2 && byteReader.hasRemaining()) {
            s = readUntil(byteReader, ((byte)32), ((byte)3));
            if (s != null) {
                response.statusCode = Integer.parseInt(s);
            }
        }

        if (state == 3 && byteReader.hasRemaining()) {
            readLine(byteReader, (byte)4, false);
        }

        if (state == 4 || state == 5) {
            while (byteReader.hasRemaining() && (state == 4 || state == 5)) {
                if (state == 4) {
                    if (subState == 0) {
                        // A CR at the start of a header line marks the blank line that ends the
                        // headers.
                        if (byteReader.matchesAt((byte)'\r', 0)) {
                            subState = 2;
                            byteReader.skip(1);
                        } else {
                            subState = 1;
                            buffer = new StringBuffer();
                        }
                    }

                    if (subState == 2 && byteReader.hasRemaining()) {
                        if (byteReader.matchesAt((byte)'\n', 0)) {
                            subState = 0;
                            state = 6;
                            consume(byteReader, 1);
                        } else {
                            throw new IllegalStateException("Has a broken CRLF sequence in the header mode.");
                        }
                    }

                    if (subState == 1 && byteReader.hasRemaining()) {
                        // Reads the header name up to the colon.
                        s = readUntil(byteReader, ((byte)58), ((byte)5));
                        if (s != null) {
                            headerName = s.trim();
                        }
                    }
                }

                if (state == 5 && byteReader.hasRemaining()) {
                    s = readLine(byteReader, (byte)4, true);
                    if (s != null) {
                        s = s.trim();
                        this.response.addHeader(headerName, s);
                        if (headerName.equalsIgnoreCase("Content-Length")) {
                            // This value decides later whether the body is parsed or skipped.
                            this.contentLength = Integer.parseInt(s);
                        }
                        this.headerName = null;
                    }
                }
            }
        }

        if (state == 6) {
            if (contentLength != -1) {
                if (byteReader.hasRemaining()) {
                    int bytes = byteReader.position;
                    // bytesRead grows by however far the parser moved the position, whether or not
                    // it returned a response.
                    HttpResponse parsedResponse = factory.parse(byteReader);
                    if (parsedResponse != null) {
                        this.response = parsedResponse;
                        state = 7;
                        subState = 0;
                    }
                    bytesRead += byteReader.position - bytes;
                }
            } else {
                state = 7;
            }
        }

        if (state == 7) {
            if (contentLength != -1) {
                // Skips only the body bytes still owed: with contentLength 100, bytesRead 60 and
                // 50 bytes remaining, it skips 40 and completes; with 30 remaining it consumes all
                // 30 and waits for more.
                if (contentLength - bytesRead <= byteReader.remaining()) {
                    byteReader.skip(contentLength - bytesRead);
                    bytesRead += (contentLength - bytesRead);
                    response.state = 1;
                    HttpResponse parsedResponse = this.response;
                    // The field is cleared before reset, so the returned response is no longer
                    // held by this reader.
                    this.response = null;
                    reset();
                    return parsedResponse;
                } else {
                    bytesRead += byteReader.remaining();
                    byteReader.skip(byteReader.remaining());
                }
            } else {
                // Without a known length, the rest of the buffer is discarded and the response is
                // returned at once.
                byteReader.skip(byteReader.remaining());
                response.state = 1;
                HttpResponse parsedResponse = this.response;
                this.response = null;
                reset();
                return parsedResponse;
            }
        }
        return null;
    }

}

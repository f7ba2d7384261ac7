package unnamed;

import java.io.ByteArrayOutputStream;

// ============================================================
//  MultipartParser
// ============================================================
public final class MultipartParser extends LineReader {

    private final ResponseCache listener;
    private final Object context;
    private PartMap parts;
    private String boundary;
    private Part currentPart;
    private ByteArrayOutputStream partBuffer;

    public MultipartParser(ResponseCache cb, Object context) {
        this.listener = cb;
        this.context = context;
    }

    public final DownloadResult startMessage() {
        parts = new PartMap();
        return parts;
    }

    public final DownloadResult parse(ByteReader reader) {
        if (state == 0) {
            if (reader == null || !reader.hasRemaining()) {
                return null;
            }
            lineBuffer = new StringBuffer();
            parseContentType(parts.getHeader("Content-Type"));
            initBuffer();
            started = true;
            currentPart = null;
            state = 1;
        }

        while ((state == 2 || state == 3 || state == 1 || state == 4 || state == 5) && reader.hasRemaining()) {
            String line;

            // --- State 1: read boundary line ---
            if (state == 1) {
                String boundaryLine = readLine(reader, (byte) 2, true);
                if (state == 2) {
                    if (boundaryLine.startsWith("--")) {
                        if (!boundaryLine.startsWith(boundary, 2)) {
                            throw new IllegalStateException("Expects to have a boundary: --" + boundary + ", but have " + boundaryLine);
                        }
                        if (boundaryLine.startsWith("--", boundary.length() + 2)) {
                            state = 0;
                            subState = 0;
                            if (currentPart != null) {
                                parts.addPart(currentPart);
                                notifyPart(currentPart, partBuffer.toByteArray());
                            }
                            return parts;
                        }
                        state = 2;
                        subState = 0;
                        currentPart = new Part();
                    } else {
                        if (!boundaryLine.trim().equals("")) {
                            throw new IllegalStateException("Expected to have a boundary: --" + boundary + ", but have " + boundaryLine);
                        }
                        state = 1;
                        subState = 0;
                    }
                }
            }

            // --- State 2 / 3: read headers ---
            while ((state == 2 || state == 3) && reader.hasRemaining()) {
                if (state == 2) {
                    // Blank-line (CRLF) detection for end of headers
                    if (subState == 0) {
                        if (reader.matchesAt((byte) 13, 0)) {
                            subState = 2;
                            skipBytes(reader, 1);
                        } else {
                            subState = 1;
                            lineBuffer = new StringBuffer();
                        }
                    }
                    if (subState == 2 && reader.hasRemaining()) {
                        if (reader.matchesAt((byte) 10, 0)) {
                            subState = 0;
                            state = 4;
                            skipBytes(reader, 1);
                            if (currentPart.contentLength <= 0) {
                                partBuffer = new ByteArrayOutputStream(2048);
                            } else {
                                partBuffer = new ByteArrayOutputStream(Math.min(currentPart.contentLength, 2048) + 10);
                            }
                        } else {
                            throw new IllegalStateException("The CRLF sequence is broken.");
                        }
                    }
                    // Accumulate header name characters
                    if (subState == 1 && reader.hasRemaining()) {
                        line = readUntil(reader, (byte) 58, (byte) 3);
                        if (line != null) {
                            headerName = line.trim();
                        }
                    }
                }
                if (state == 3 && reader.hasRemaining()) {
                    line = readLine(reader, (byte) 2, true);
                    if (line != null) {
                        String headerValue = line.trim();
                        if (headerName.equals("X-Oz-Content-Length")) {
                            currentPart.contentLength = Integer.parseInt(headerValue);
                        } else if (headerName.equals("X-Oz-Requestbundle-Status")) {
                            int spaceIdx = headerValue.indexOf(" ");
                            if (spaceIdx >= 0) {
                                currentPart.status = Integer.parseInt(headerValue.substring(0, spaceIdx));
                            } else {
                                currentPart.status = Integer.parseInt(headerValue.substring(0, headerValue.length()));
                            }
                        } else if (headerName.equals("X-Oz-Requestbundle-Uri")) {
                            currentPart.uri = headerValue;
                        } else if (headerName.equals("Content-Type")) {
                            // ignored
                        } else if (headerName.equals("ETag")) {
                            currentPart.etag = headerValue;
                        } else {
                            throw new IllegalStateException("Non-expected header: '" + headerName + ":" + headerValue + "'");
                        }
                        headerName = null;
                    }
                }
            }

            // --- State 4: read body ---
            if (reader.hasRemaining() && state == 4) {
                if (subState == 0) {
                    // Check for closing boundary starting with '-'
                    if (reader.matchesAt((byte) 45, 0)) {
                        state = 5;
                        appendMarker(null, boundary);
                    } else {
                        int crIdx = reader.indexOfByte((byte) 13, 0);
                        if (crIdx < 0) {
                            copyBody(partBuffer, reader, reader.remaining());
                        } else {
                            if (crIdx > 0) {
                                copyBody(partBuffer, reader, crIdx);
                            }
                            skipBytes(reader, 1);
                            subState = 2;
                        }
                    }
                }
                if (subState == 2 && reader.hasRemaining()) {
                    if (reader.matchesAt((byte) 10, 0)) {
                        state = 5;
                        subState = 0;
                        skipBytes(reader, 1);
                        appendMarker("\r\n", boundary);
                    } else {
                        partBuffer.write(13);
                        subState = 0;
                    }
                }
            }

            // --- State 5: check for next CRLF-- boundary ---
            if (state == 5 && reader.hasRemaining()) {
                if (matchDelimiters(reader, (byte) 4, (byte) 2, (byte) 6, partBuffer)) {
                    notifyPart(currentPart, partBuffer.toByteArray());
                    parts.addPart(currentPart);
                    currentPart = new Part();
                }
            }

            // --- State 6: fully parsed ---
            if (state == 6) {
                boundary = null;
                state = 0;
                subState = 0;
                lineBuffer = null;
                lastLine = null;
                partBuffer = null;
                headerName = null;
                currentPart = null;
                PartMap result = parts;
                parts = null;
                return result;
            }
        }
        return null;
    }

    public final void reset() {
        boundary = null;
        lineBuffer = null;
        lastLine = null;
        partBuffer = null;
        state = 0;
        subState = 0;
        currentPart = null;
        headerName = null;
    }

    private void notifyPart(Part part, byte[] content) {
        if (listener != null) {
            listener.onResponse(part, content, context);
        }
    }

    private void parseContentType(String header) {
        if (header == null) {
            throw new IllegalStateException("There is no Content-Type header found in the message");
        }
        if (!header.startsWith("multipart/mixed")) {
            throw new IllegalStateException("The content type is '" + header + "', but expected to have '" + "multipart/mixed" + "'");
        }
        int boundaryIdx = header.indexOf("boundary", "multipart/mixed".length());
        if (boundaryIdx < 0) {
            throw new IllegalStateException("The content type doesnt contain 'boundary' in it: " + header);
        }
        String rawBoundary = header.substring(header.indexOf("=", boundaryIdx) + 1).trim();
        if (rawBoundary.startsWith("\"") && rawBoundary.endsWith("\"")) {
            rawBoundary = rawBoundary.substring(1, rawBoundary.length() - 1);
        }
        boundary = rawBoundary;
    }
}

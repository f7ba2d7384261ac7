/*
 * Splits a message into DisplayItem objects for a MessageHistory listener: plain text (type 0),
 * smileys (1), URLs (4), phone numbers (5), or one item (6) holding what follows the special
 * marker. formatText normalizes line breaks, walks each line, and cuts out phone numbers found by
 * findPhoneNumbers. The text around them goes through formatSegment for smileys and
 * appendQuotedText for URLs and quotes. Plain text gathers in the shared buffer, and flushBuffer
 * turns it into a type 0 item ahead of the smiley, URL and phone items, so pieces arrive in
 * reading order.
 */
package unnamed;

import java.util.Vector;

public final class TextFormatter {
    /**
     * Plain text gathered between other items; flushBuffer emits it as one type 0 item and empties
     * it.
     */
    private StringBuffer buffer = new StringBuffer();
    /**
     * When null, items are built but not delivered.
     */
    private MessageHistory listener; // Observador que recibe los elementos
    /**
     * Static, and rewritten by containsUrl, which turns the backslash into a forward slash.
     * appendQuotedText reads the prefixes only after calling containsUrl, so it sees the slash
     * forms.
     */
    private static String httpPrefix = "http:\\";
    private static String httpsPrefix = "https:\\";

    /**
     * Establece el observador que recibirá los elementos formateados.
     */
    public final void setListener(MessageHistory listener) {
        this.listener = listener;
    }

    /**
     * Analiza un texto en busca de smileys, un marcador especial, números telefónicos y URLs.
     * Genera eventos 'addItem' al listener.
     * Tipos que genera:
     * 0: Texto plano
     * 1: Smiley
     * 4: URL
     * 5: Número telefónico
     * 6: Texto que sigue al marcador "#!?|#!?|"
     */
    public final void formatText(final String raw, final Account owner) {
        // Text that MiscUtil.isEmptyText rejects produces no items.
        if (MiscUtil.isEmptyText(raw)) return;

        // Estandarización de saltos de línea (CR -> LF)
        String text;
        // "\r\n" is turned into "\n" before any lone '\r' becomes '\n', so one Windows line break
        // gives one newline, not two.
        String normalized = ResourceCache.replaceIgnoreCase(raw, "\r\n", "\n");
        text = normalized.replace('\r', '\n');

        // 1. Detección del marcador especial
        int sysMarkerIdx = text.indexOf("#!?|#!?|");
        // Everything after the first marker becomes a single type 6 item. The text before it is
        // dropped and nothing else is emitted.
        if (text != null && sysMarkerIdx != -1) {
            String sysMsg = text.substring(sysMarkerIdx + "#!?|#!?|".length());
            
            DisplayItem item = new DisplayItem(6, null);
            item.text = sysMsg; 
            item.prefix = sysMsg;

            if (listener != null) {
                listener.addItem(item);
            }
            return;
        }

        if (text.length() > 0) {
            // These positions decide below which newlines to write back after the split.
            int firstLfIdx = text.indexOf('\n');
            int lastLfIdx = text.lastIndexOf('\n');
            
            Vector lines = MiscUtil.splitByChar(text, '\n');

            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                Vector phoneNumbers = new Vector();
                
                // Each line gets its own result list, filled in text order.
                findPhoneNumbers(line, phoneNumbers);

                for (int k = 0; k < phoneNumbers.size(); k++) {
                    String phone = (String) phoneNumbers.elementAt(k);
                    // Numbers come back in text order, and the line is cut after each one. A match
                    // starts the line or follows a space, so copies glued to a word are skipped.
                    int phoneIdx = line.indexOf(phone);
                    while (phoneIdx > 0 && line.charAt(phoneIdx - 1) != ' ') {
                        phoneIdx = line.indexOf(phone, phoneIdx + 1);
                    }
                    
                    // Procesar texto antes del teléfono
                    String preText = line.substring(0, phoneIdx);
                    // For the text before the number, formatSegment emits its smileys and returns
                    // what follows the last one. appendQuotedText buffers that tail, emitting any
                    // URLs. The buffered text is then taken out, run through formatSegment once
                    // more and flushed as plain text ahead of the phone item.
                    String formattedPre = formatSegment(preText, owner);
                    
                    if (formattedPre.length() > 0) {
                        appendQuotedText(formattedPre);
                        String tempStr = buffer.toString();
                        buffer.delete(0, tempStr.length());
                        
                        String reFormatted = formatSegment(tempStr, owner);
                        buffer.append(reFormatted);
                        flushBuffer();
                    }

                    // In "call 555-123-4567 now", findPhoneNumbers returns "555-123-4567 " with
                    // the trailing space it scanned past. The item text is trimmed and the space
                    // goes out as its own plain item after it, so spacing is kept; a leading space
                    // would go out the same way before it.
                    int phoneSpacePos = phone.indexOf(' ');
                    int phoneLastSpacePos = phone.lastIndexOf(' ');
                    
                    if (phoneSpacePos == 0) {
                        buffer.append(' ');
                        flushBuffer();
                    }

                    DisplayItem phoneItem = new DisplayItem(5, null);
                    String cleanPhone = phone.trim();
                    phoneItem.text = cleanPhone;
                    phoneItem.prefix = cleanPhone;

                    if (listener != null) {
                        listener.addItem(phoneItem);
                    }

                    if (phoneLastSpacePos == phone.length() - 1) {
                        buffer.append(' ');
                        flushBuffer();
                    }

                    // Later numbers are searched only in what follows this one.
                    line = line.substring(phoneIdx + phone.length());
                }

                // Procesar el resto de la línea
                if (line.length() > 0) {
                    // Text after the last number, or the whole line when there is none, gets the
                    // same smiley, URL and quote handling.
                    String remaining = formatSegment(line, owner);
                    if (remaining.length() > 0) {
                        appendQuotedText(remaining);
                        flushBuffer();
                    }
                }

                flushBuffer();

                // Newlines are written back: one after each line except the last when the text had
                // any, and one after the last line when the text ended with a newline. Each is
                // flushed as its own plain item.
                if (firstLfIdx != -1 && i < lines.size() - 1) {
                    buffer.append('\n');
                }

                if (lastLfIdx == text.length() - 1 && i == lines.size() - 1) {
                    buffer.append('\n');
                }

                flushBuffer();
            }
        }

        // Emits any text still buffered so nothing is left for the next call.
        flushBuffer();
    }

    /**
     * Busca coincidencias de emoticones en el segmento.
     */
    private void collectTokens(String segment, Account contact, Vector tokens) {
        // Collects emoticon texts in order. A positive result n from matchEmoticonLength at index
        // i is taken as a token of n + 1 characters. The segment is then cut after the token and
        // the scan restarts from its new start; for example n = 1 at i = 3 takes characters 3 and
        // 4, and the next pass begins at old index 5. Every occurrence is added, repeats included.
        restart:
        while (true) {
            char[] chars = segment.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int matchLen = MessengerUtils.matchEmoticonLength(contact, chars, i);
                if (matchLen > 0) {
                    // Encontrado un token, agregarlo y actualizar segmento y reiniciar búsqueda.
                    tokens.addElement(new String(chars, i, matchLen + 1));
                    segment = segment.substring(i + matchLen + 1);
                    continue restart;
                }
            }
            return; // Fin de la búsqueda
        }
    }

    /**
     * Separa el texto basado en emoticones y los envía al listener.
     */
    private String formatSegment(String segment, Account contact) {
        // Emits smiley items from a segment and returns the text after the last smiley, unflushed,
        // for the caller. Segments without the characters MessengerUtils.containsSpecialChars
        // looks for come back unchanged; on the other path contact must be non-null.
        Vector tokens = new Vector();
        
        if (MessengerUtils.containsSpecialChars(segment)) {
            boolean wasEnabled = true;
            
            // If the account reports no smileys, smileys are marked loaded for the lookup, and the
            // flag is set back to false on both return paths so the account ends as it began.
            if (!contact.hasSmileys()) {
                contact.setSmileysLoaded(true);
                wasEnabled = false;
            }
            
            collectTokens(segment, contact, tokens);
            
            if (tokens.isEmpty()) {
                if (!wasEnabled) contact.setSmileysLoaded(false);
                return segment; // Retornar sin procesar
            }
            
            for (int k = 0; k < tokens.size(); k++) {
                String smileyToken = (String) tokens.elementAt(k);
                // indexOf finds the first match in what is left. Because the tokens are in text
                // order and the segment is cut after each one, each lookup starts past the
                // previous token.
                int tokenIdx = segment.indexOf(smileyToken);
                
                String preText = segment.substring(0, tokenIdx);
                segment = segment.substring(tokenIdx + smileyToken.length());
                
                // Text before each smiley gets URL and quote handling and is flushed so it comes
                // before the smiley item.
                if (preText.length() > 0) {
                    appendQuotedText(preText);
                    flushBuffer();
                }
                
                int smileyId = contact.findSmileyIndex(smileyToken);
                
                DisplayItem smileyItem = new DisplayItem(1, null);
                smileyItem.text = smileyToken;
                smileyItem.prefix = smileyToken;
                // The index from findSmileyIndex is passed on in imageWidth.
                smileyItem.imageWidth = smileyId;

                if (listener != null) {
                    listener.addItem(smileyItem);
                }
            }
            
            if (!wasEnabled) {
                contact.setSmileysLoaded(false);
            }
            return segment;
        }

        return segment;
    }

    /**
     * Appends text to the buffer word by word, splitting each word on double quotes and turning
     * parts that hold a URL into type 4 items. Spaces and quotes removed by the splits are written
     * back, so the buffered text keeps them.
     */
    private void appendQuotedText(String text) {
        Vector tokens = new Vector();
        
        if (text.length() > 0) {
            int firstSpaceIdx = text.indexOf(' ');
            int lastSpaceIdx = text.lastIndexOf(' ');
            
            Vector words = MiscUtil.splitByChar(text, ' ');
            
            for (int w = 0; w < words.size(); w++) {
                String word = (String) words.elementAt(w);
                
                if (word.length() > 0) {
                    String wordToAppend = word;
                    
                    int firstQuoteIdx = wordToAppend.indexOf('"');
                    int lastQuoteIdx = wordToAppend.lastIndexOf('"');
                    Vector quotedParts = MiscUtil.splitByChar(wordToAppend, '"');
                    
                    for (int q = 0; q < quotedParts.size(); q++) {
                        String quotePart = (String) quotedParts.elementAt(q);
                        boolean appended = false;
                        
                        // Parts accepted by MiscUtil.hasParentRef, or parts that start or end with
                        // a dot and hold no URL, are buffered unchanged.
                        if (quotePart != null && 
                            (MiscUtil.hasParentRef(quotePart) || (MiscUtil.startsOrEndsWithDot(quotePart) && !containsUrl(quotePart)))) {
                            // Se añade tal cual
                            buffer.append(quotePart);
                            appended = true;
                        }
                        
                        if (!appended && quotePart != null && containsUrl(quotePart)) {
                            // Detección y procesamiento de URLs
                            int wwwIdx = quotePart.indexOf("www.");
                            int httpIdx = quotePart.indexOf(httpPrefix);
                            int httpsIdx = quotePart.indexOf(httpsPrefix);
                            int wapIdx = quotePart.indexOf("wap.");
                            int dotIdx = quotePart.indexOf('.'); // Ya no se usa
                            
                            String foundPrefix = "";
                            int urlStartIdx = 0;
                            
                            if (httpIdx >= 0 || httpsIdx >= 0) {
                                urlStartIdx = httpIdx >= 0 ? httpIdx : httpsIdx;
                                foundPrefix = httpIdx >= 0 ? httpPrefix : httpsPrefix;
                            } else if (wwwIdx >= 0 || wapIdx >= 0) {
                                urlStartIdx = wwwIdx >= 0 ? wwwIdx : wapIdx;
                                foundPrefix = wwwIdx >= 0 ? "www." : "wap.";
                            }
                            
                            String fullUrl = quotePart.substring(urlStartIdx);
                            String urlRemainder = fullUrl.substring(foundPrefix.length());
                            
                            boolean isValidUrl = true;
                            // The URL must begin the part or follow a space; otherwise the whole
                            // part is buffered as text.
                            if (urlStartIdx > 0) {
                                isValidUrl = quotePart.charAt(urlStartIdx - 1) == ' ';
                            }
                            
                            if (isValidUrl && fullUrl.length() >= foundPrefix.length() + 1 && !urlRemainder.startsWith(".")) {
                                if (urlStartIdx > 0) {
                                    buffer.append(quotePart.substring(0, urlStartIdx));
                                }
                                // Text before the URL, and anything already buffered, is emitted
                                // first so it precedes the URL item.
                                flushBuffer();
                                
                                boolean endsWithDot = false;
                                if (urlRemainder.endsWith(".")) {
                                    endsWithDot = true;
                                    buffer.append('.');
                                    fullUrl = fullUrl.substring(0, fullUrl.length() - 1);
                                }
                                
                                DisplayItem urlItem = new DisplayItem(4, null);
                                urlItem.text = fullUrl;
                                urlItem.prefix = fullUrl;

                                if (listener != null) {
                                    listener.addItem(urlItem);
                                }
                                
                                // quotePart is cleared so the fallback below does not append it
                                // again.
                                quotePart = null;
                                appended = true;
                            } else {
                                buffer.append(quotePart);
                                quotePart = null;
                            }
                        }
                        
                        if (!appended && quotePart != null) {
                            buffer.append(quotePart);
                        }
                        
                        // Quotes are written back: one between parts when the word had any quote,
                        // plus one after the last part when the word ended with a quote.
                        if (firstQuoteIdx != -1 && q < quotedParts.size() - 1) {
                            buffer.append('"');
                        }
                        
                        if (lastQuoteIdx == word.length() - 1 && q == quotedParts.size() - 1) {
                            buffer.append('"');
                        }
                    }
                }
                
                // Spaces are written back the same way: between words when the text had any space,
                // plus one at the end when the text ended with a space.
                if (firstSpaceIdx != -1 && w < words.size() - 1) {
                    buffer.append(' ');
                }
                
                if (lastSpaceIdx == text.length() - 1 && w == words.size() - 1) {
                    buffer.append(' ');
                }
            }
        }
    }

    /**
     * Vacía el buffer acumulado hacia el listener como texto plano.
     */
    private void flushBuffer() {
        // An empty buffer emits nothing; a full one is cleared even when there is no listener.
        if (buffer.length() > 0) {
            DisplayItem textItem = new DisplayItem(0, null);
            textItem.text = buffer.toString();
            textItem.prefix = textItem.text;
            
            if (listener != null) {
                listener.addItem(textItem);
            }
            buffer.delete(0, buffer.length());
        }
    }

    /**
     * Detecta números telefónicos en la cadena.
     */
    public static void findPhoneNumbers(String input, Vector results) {
        // Adds each phone-like span in input to results, in order. A candidate starts at index 0
        // or after a space, with '(', '+' or a digit. Scanning runs until a rule stops it, and the
        // span counts only if it was stopped that way with 7 to 14 digits. Positions that do not
        // match advance by one character, and a match skips past its span.
        final Vector phoneList = results;
        int currentIdx = 0;
        char[] chars = input.toCharArray();

        while (currentIdx < input.length()) {
            int matchLen = 0;
            
            if (currentIdx == 0 || chars[currentIdx - 1] == ' ') {
                char firstChar = chars[currentIdx];
                
                switch(firstChar) {
                    case '(':
                    case '+':
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // Lógica de análisis de números telefónicos
                        boolean isInVaildFormat = false, hasCloseParen = false, parenBalanced = false;
                        boolean invalidSequence = false;
                        int scanIdx = currentIdx;
                        int digitsInParen = 0;
                        int digitCount = 0, dashCount = 0, dotCount = 0, spaceCount = 0;
                        
                        while (true) {
                            // Reaching the end without a rule stopping the scan leaves
                            // invalidSequence false and rejects the span, unless the digit case
                            // ended it.
                            if (scanIdx >= chars.length) break;
                            
                            char currentChar = chars[scanIdx];

                            switch (currentChar) {
                                case '(': // Abre paréntesis
                                    // After digits, with no group closed yet: if no space has been
                                    // seen, '(' must directly follow the only dash so far, and if
                                    // no dash has been seen, it must directly follow the only
                                    // space so far; otherwise the scan stops. Digits after '(' are
                                    // counted as inside the group.
                                    if (digitCount > 0 && (dashCount != 1 || scanIdx <= currentIdx || chars[scanIdx - 1] != '-') 
                                        && spaceCount == 0 && (!hasCloseParen || !parenBalanced)) invalidSequence = true;
                                    if (digitCount > 0 && (spaceCount != 1 || scanIdx <= currentIdx || chars[scanIdx - 1] != ' ') 
                                        && dashCount == 0 && (!hasCloseParen || !parenBalanced)) invalidSequence = true;
                                    parenBalanced = true;
                                    break;
                                case ')': // Cierra paréntesis
                                    // The first ')' closes the group; if the group did not hold
                                    // exactly three digits, or on a second ')', the scan stops
                                    // with the ')' inside the span. A ')' with no '(' stops the
                                    // scan before it.
                                    if (!hasCloseParen && parenBalanced) {
                                        hasCloseParen = true;
                                        if (digitsInParen != 3) {
                                            scanIdx++; invalidSequence = true;
                                        }
                                    } else if (hasCloseParen && parenBalanced) {
                                        scanIdx++; invalidSequence = true;
                                    } else invalidSequence = true;
                                    break;
                                case '+':
                                    if (digitCount > 0) invalidSequence = true;
                                    break;
                                case '-': // Guión
                                    // A dash must not end the input or be followed by a dash,
                                    // space or dot, and the first one needs 1 to 3 digits before
                                    // it. Falling through applies the dot rules as well, so a dash
                                    // also raises dotCount. In "555-123-4567" the first dash
                                    // follows 3 digits and passes both checks; the second skips
                                    // the first-separator checks because both counters are already
                                    // 1.
                                    if (scanIdx + 1 == chars.length || (scanIdx + 1 < chars.length && chars[scanIdx + 1] == '-') 
                                        || (scanIdx + 1 < chars.length && chars[scanIdx + 1] == ' ') 
                                        || (scanIdx + 1 < chars.length && chars[scanIdx + 1] == '.')) invalidSequence = true;
                                    if (dashCount == 0 && (digitCount == 0 || digitCount > 3)) invalidSequence = true;
                                    dashCount++;
                                    // sin break: continúa con el caso '.'
                                case '.':
                                    if (scanIdx + 1 == chars.length || (scanIdx + 1 < chars.length && chars[scanIdx + 1] == '.') 
                                        || (scanIdx + 1 < chars.length && chars[scanIdx + 1] == ' ') 
                                        || (scanIdx + 1 < chars.length && chars[scanIdx + 1] == '-')) invalidSequence = true;
                                    if (dotCount == 0 && (digitCount == 0 || digitCount > 3)) invalidSequence = true;
                                    dotCount++;
                                    break;
                                case '0': case '1': case '2': case '3': case '4':
                                case '5': case '6': case '7': case '8':
                                case '9': // Dígito
                                    if (parenBalanced) digitsInParen++;
                                    digitCount++;
                                    // A final digit with 7 to 14 digits counted is stepped past
                                    // and stops the scan, so a number at the end of the input is
                                    // taken whole.
                                    if (digitCount > 6 && digitCount < 15 && !invalidSequence && scanIdx + 1 == chars.length) {
                                        scanIdx++; invalidSequence = true;
                                    }
                                    break;
                                case ' ':
                                    // A space must not end the input or be followed by a space,
                                    // dash or dot.
                                    if (scanIdx + 1 == chars.length || (scanIdx + 1 < chars.length && chars[scanIdx + 1] == ' ') 
                                        || (scanIdx + 1 < chars.length && chars[scanIdx + 1] == '-') 
                                        || (scanIdx + 1 < chars.length && chars[scanIdx + 1] == '.')) invalidSequence = true;
                                    spaceCount++;
                                    break;
                                default: // Caracter no numérico
                                    // Any other character stops the scan before it; "555-123-4567
                                    // now" thus yields "555-123-4567 " with the space included.
                                    invalidSequence = true;
                                    break;
                            }
                            
                            if (invalidSequence) break;
                            scanIdx++;
                        }
                        
                        // True here means the span is accepted: a rule stopped the scan and 7 to
                        // 14 digits were seen.
                        isInVaildFormat = invalidSequence && digitCount > 6 && digitCount < 15;
                        
                        if (!isInVaildFormat) {
                            matchLen = 0;
                            break;
                        }

                        // A '(' that is never closed rejects the span.
                        if (!hasCloseParen && parenBalanced) {
                            matchLen = 0;
                        } else {
                            matchLen = scanIdx - currentIdx;
                        }
                        break;
                        
                    default:
                        matchLen = 0;
                        break;
                }
            } else {
                matchLen = 0;
            }
            
            int phoneLen = matchLen;
            if (matchLen > 0) {
                // The matched span is taken as it stands, separators included.
                phoneList.addElement(new String(chars, currentIdx, matchLen));
                currentIdx += phoneLen;
            } else {
                currentIdx++;
            }
        }
    }
 
    protected static boolean containsUrl(String text) {
        int wwwIdx = text.indexOf("www.");
        
        httpPrefix = httpPrefix.replace('\\', '/');
        httpsPrefix = httpsPrefix.replace('\\', '/');
        
        int httpIdx = text.indexOf(httpPrefix);
        int httpsIdx = text.indexOf(httpsPrefix);
        int wapIdx = text.indexOf("wap.");
        
        return (wwwIdx != -1 || httpIdx != -1 || httpsIdx != -1 || wapIdx != -1);
    }
}

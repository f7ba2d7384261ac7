/*
 * Pulls the body and chosen attributes of one tag out of an XML string using plain string
 * searches, and turns entity references into characters. extractTag finds the tag with
 * findTagStart, cuts out the body and passes it to decodeEntities. decodeEntities decodes only
 * bodies of tags listed in TAG_NAMES and always decodes attribute values, using matchEntity to
 * look references up in three parallel arrays. A TagValue passed in acts as a cursor, so repeated
 * calls can step through tags in order.
 */
package unnamed;

/**
 * Minimal XML helpers for reading simple tag/attribute values and decoding
 * entities.
 */
public final class XmlUtil {
    /**
     * These three arrays are parallel: index i of the numeric form, the named form and
     * ENTITY_CHARS describe the same character, and matchEntity returns that index.
     */
    public static final String[] NUMERIC_ENTITIES = new String[]{"#38", "#60", "#62", "#39", "#34"};
    public static final String[] NAMED_ENTITIES = new String[]{"amp", "lt", "gt", "apos", "quot"};
    public static final String[] ENTITY_CHARS = new String[]{"&", "<", ">", "'", "\""};
    /**
     * Only bodies of these tags are entity-decoded; bodies of any other tag are returned as
     * written.
     */
    public static final String[] TAG_NAMES = new String[]{
            "ProfileEntry",
            "Attachment",
            "Recipient",
            "DevID",
            "CmdRef",
            "LocURI",
            "Unseen",
            "Total",
            "TargetRef",
            "Subject",
            "Date",
            "DisplaySize",
            "MimeType",
            "Encoding",
            "VerDTD",
            "VerProto",
            "SessionID",
            "MsgID",
            "Target",
            "Source",
            "Next",
            "Type",
            "MailboxName",
            "Properties",
            "Page",
            "From",
            "ReplyTo",
            "To",
            "Cc",
            "Bcc",
            "Flag",
            "ContentData",
            "Upgrade"};

    /**
     * Positions are found in the original value while edits go into tmpValue; delta is how much
     * shorter tmpValue has become, so idx0 - delta is the matching spot in the buffer.
     */
    private static final String decodeEntities(String tag, String value) {
        if (Misc.isEmpty(value)) {
            return "";
        }
        boolean approvedTagName = false;
        if (!Misc.isEmpty(tag)) {
            for (int i = 0; i < TAG_NAMES.length; i++) {
                if (TAG_NAMES[i].equals(tag)) {
                    approvedTagName = true;
                    break;
                }
            }
        }
        else {
            // An empty tag name, as extractTag passes for attribute values, is always decoded.
            approvedTagName = true;
        }
        if (!approvedTagName) {
            return value;
        }
        StringBuffer tmpValue = new StringBuffer(value);
        int idx0 = value.indexOf('&');
        int idx1 = -1;
        if (idx0 > -1) {
            idx1 = value.indexOf(';', idx0);
        }
        int delta = 0;
        while (idx0 > -1 && idx1 > -1) {
            String str = value.substring(idx0, idx1);
            int[] matchedEntity = matchEntity(value, idx0 + 1, idx1);
            // A reference missing from the tables is decoded only when it starts with "&#": its
            // number becomes the character, or '?' when it does not parse. For example, "&#65;" is
            // replaced by the char with code 65 and delta grows by 4. Other unknown names such as
            // "&foo;" stay as written.
            if (!(matchedEntity[0] > -1 && matchedEntity[1] > 0)) {
                int strLen = str.length();
                char ch = '?';
                if (str.indexOf("&#") == 0) {
                    try {
                        ch = (char)Integer.parseInt(str.substring(2));
                    } catch (Exception e) {
                    }
                    tmpValue.delete((idx0 + 1) - 1 - delta, ((idx0 + 1) - 1 - delta) + strLen + 1);
                    tmpValue.insert((idx0 + 1) - 1 - delta, ch);
                    delta += strLen;
                }
            } else {
                tmpValue.delete((idx0 + 1) - 1 - delta, (((idx0 + 1) - 1 - delta) + matchedEntity[1]) + 2);   // skip the '&' and the ';' from the entity
                tmpValue.insert((idx0 + 1) - 1 - delta, ENTITY_CHARS[matchedEntity[0]]);
                // The name plus its '&' and ';' is replaced by one character, so the buffer
                // shrinks by the name length + 1: "a&lt;b" becomes "a<b" with delta 3.
                delta += (matchedEntity[1] + 1);
            }
            // The next search starts at the ';' just used; an '&' with no ';' after it ends the
            // loop and is left as is.
            if ((idx0 = value.indexOf('&', idx1)) > -1) {
                idx1 = value.indexOf(';', idx0);
            }
        }
        return tmpValue.toString();
    }

    /**
     * begin and end bound the name between '&' and ';'. Returns the table index and the name's
     * length, or {-1, -1} when the name is empty, out of range or unknown.
     */
    private static final int[] matchEntity(String value, int begin, int end) {
        if (Misc.isEmpty(value)) {
            return new int[] {-1, -1};
        }
        if (begin >= value.length() || end >= value.length() || end <= begin) {
            return new int[] {-1, -1};
        }
        for (int i = 0; i < NUMERIC_ENTITIES.length; i++) {
            if (NUMERIC_ENTITIES[i].equals(value.substring(begin, end))) {
                return new int[] {i, NUMERIC_ENTITIES[i].length()};
            } else if (NAMED_ENTITIES[i].equals(value.substring(begin, end))) {
                return new int[] {i, NAMED_ENTITIES[i].length()};
            }
        }
        return new int[] {-1, -1};
    }

    /**
     * Returns the index of '<' for the first tag named exactly tagName at or after from, or -1.
     * The character after the name must be whitespace, '/' or '>', and a match that ends the
     * string is accepted.
     */
    private static int findTagStart(String xml, String tagName, int from) {
        int pos = xml.indexOf("<" + tagName, from);
        // skips a longer tag that starts with the name, e.g. <Total> when <To> is looked for
        while (pos > -1 && pos + tagName.length() + 1 < xml.length() && " \t\r\n/>".indexOf(xml.charAt(pos + tagName.length() + 1)) == -1) {
            pos = xml.indexOf("<" + tagName, pos + 1);
        }
        return pos;
    }

    /**
     * Extract a tag body from an XML string. If {@code newIndex} is supplied,
     * the search starts at {@code searchIndex} and the tag body and the
     * position after the closing tag are written back to it. Attributes
     * listed in {@code attrNames} are parsed into {@code attrValues}. If
     * {@code returnAsOK} is set and no {@code newIndex} is given, a found
     * body is returned as "checkOK".
     */
    public static final String extractTag(String xml, String tagName, String[] attrNames, String[] attrValues, TagValue newIndex, int searchIndex, boolean returnAsOK) {
        // Empty input gives "" without touching attrValues or the cursor.
        if (Misc.isEmpty(xml) || Misc.isEmpty(tagName)) {
            return "";
        }
        boolean failureAttr = false;
        // Attributes are parsed only when attrNames and attrValues are both given and have equal
        // lengths.
        if (attrNames == null) {
            failureAttr = true;
        }
        if (attrValues == null || attrValues.length != attrNames.length) {
            failureAttr = true;
        }
        if (attrValues != null) {
            // attrValues is cleared first, so no value from an earlier call survives a miss.
            for (int i = 0; i < attrValues.length; i++) {
                attrValues[i] = "";
            }
        }
        // set when the tag has no closing tag
        boolean selfClosing = false;
        String cleanValue;
        int tagPos1 = findTagStart(xml, tagName, newIndex != null && searchIndex > -1 ? searchIndex : 0);
        if (tagPos1 == -1) {
            // On a miss the cursor's value is emptied and endIndex stays at searchIndex.
            if (newIndex != null) {
                newIndex.value = "";
                newIndex.endIndex = searchIndex;
            }
            return "";
        }
        int n;
        if (newIndex != null) {
            // tagPos2 is just past the '>' of the opening tag.
            int tagPos2 = xml.indexOf(">", tagPos1) + 1;
            int tagValueEnd = 0;
            int tagHrefStart = xml.indexOf("<" + tagName + " ", tagPos2);
            int tagPos3 = xml.indexOf("</" + tagName + ">", tagPos2);
            // Another opening of the same tag with attributes before the closing tag makes the
            // found tag count as bodyless. For "<To a='1'/><To b='2'>x</To>", the first To yields
            // "" and an endIndex just after its own '>'.
            if (tagHrefStart > -1 && tagHrefStart < tagPos3) {
                tagPos3 = -1;
            }
            int earlyTerminator = tagPos3;
            if (earlyTerminator > -1) {
                tagValueEnd = xml.indexOf(">", earlyTerminator) + 1;
                if (earlyTerminator < tagPos2) {
                    return "";
                }

                newIndex.value = xml.substring(tagPos2, earlyTerminator);
                // endIndex is just past the closing tag, so the next call can search from there.
                newIndex.endIndex = tagValueEnd;
            } else {
                selfClosing = true;
                newIndex.value = "";
                newIndex.endIndex = tagPos2;
            }
            cleanValue = decodeEntities(tagName, newIndex.value);
        } else {
            // Without a cursor, the body runs to the first closing tag of that name after the
            // opening one; returnAsOK replaces a found body with "checkOK" and skips decoding.
            int tagPos0 = xml.indexOf(">", tagPos1) + 1;
            if ((n = xml.indexOf("</" + tagName + ">", tagPos0)) > -1) {
                if (n < tagPos0) {
                    return "";
                }
                cleanValue = returnAsOK ? "checkOK" : decodeEntities(tagName, xml.substring(tagPos0, n));
            } else {
                // No closing tag means the tag is treated as self-closing with an empty body.
                selfClosing = true;
                cleanValue = "";
            }
        }
        if (!failureAttr) {
            String tmpEndTag = ">";
            if (selfClosing) {
                tmpEndTag = "/>";
            }
            // Attribute text runs from after the tag name to the first '>' (or "/>" for a bodyless
            // tag) after the tag start.
            if ((n = xml.indexOf(tmpEndTag, tagPos1)) == -1) {
                return "";
            }
            String tagAttrs = xml.substring(tagPos1 + ("<" + tagName).length(), n);
            for (int i = 0; i < attrNames.length; i++) {
                // Attributes are found by the text name= with no space before the '='.
                int attrPos0 = tagAttrs.indexOf(attrNames[i] + "=");
                if (attrPos0 == -1) {
                    attrValues[i] = "";
                } else {
                    String str = tagAttrs.substring(attrPos0 + (attrNames[i] + "=").length());
                    int tmpIndex = 0;
                    String attrValue;
                    // A double-quoted value is looked for before a single-quoted one; with
                    // neither, the attribute is left empty.
                    if ((tmpIndex = str.indexOf("\"")) > -1) {
                        str = str.substring(tmpIndex + "\"".length());
                        attrValue = str.substring(0, str.indexOf("\""));
                    } else if ((tmpIndex = str.indexOf("'")) > -1) {
                        str = str.substring(tmpIndex + "'".length());
                        attrValue = str.substring(0, str.indexOf("'"));
                    } else {
                        attrValues[i] = "";
                        continue;
                    }
                    attrValues[i] = decodeEntities("", attrValue);
                }
            }
        }
        return cleanValue;
    }
}

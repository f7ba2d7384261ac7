/*
 * Parses vCard-style text, made of lines of the form NAME;PARAM:value, into a BuddyInfo. parse
 * walks the source one line at a time. It maps the name before any ';' to a property code and
 * hands each known property to handleProperty. A line without parameters stores its value straight
 * on the target. A line with parameters builds a tree of AttributeNode children under that
 * property's node. applyValue further splits N and ADR values on ';' into their components, and
 * four static Hashtables map names to the numeric codes used throughout.
 */
package unnamed;

import java.util.Hashtable;

public final class VCardParser {
    /**
     * Receives every parsed property; parse clears it first.
     */
    private BuddyInfo target;

    /**
     * Raw text that parse consumes line by line.
     */
    private String source;

    public VCardParser(String input, BuddyInfo output) {
        this.source = null;
        this.target = output;
        this.source = input;
    }

    /**
     * Returns the text after the first ';' in slot 0 (null if there is no ';') and the text before
     * it in slot 1. When no holder is given and propertyCode is positive, it also stores that text
     * on the target. A leading ';' counts, giving an empty first component.
     */
    private String[] splitParameter(AttributeNode holder, String input, int propertyCode) {
        int separatorIndex = 0;
        if (input == null)
            return null;
        if ((separatorIndex = input.indexOf(';', 0)) >= 0) {
            String[] result = new String[2];
            result[0] = input.substring(separatorIndex + 1);
            result[1] = input.substring(0, separatorIndex);
            if (propertyCode > 0) {
                if (holder == null)
                    target.setProperty(propertyCode, result[1]);
            }
            return result;
        } else {
            String[] result = new String[2];
            result[0] = null;
            result[1] = new String(input);
            if (propertyCode > 0) {
                if (holder == null)
                    target.setProperty(propertyCode, result[1]);
            }
            return result;
        }
    }

    /**
     * Same split as splitParameter, but a ';' at index 0 is not treated as a separator, so the
     * whole string comes back in slot 1. Example: "a;b;c" gives ["b;c", "a"].
     */
    private static String[] splitParameters(String input) {
        int separatorIndex = 0;
        if (input == null)
            return null;
        if ((separatorIndex = input.indexOf(';', 0)) > 0) {
            String[] nodes = new String[2];
            nodes[0] = new String(input.substring(separatorIndex + 1));
            nodes[1] = new String(input.substring(0, separatorIndex));
            return nodes;
        } else {
            String[] nodes = new String[2];
            nodes[0] = null;
            nodes[1] = new String(input);
            return nodes;
        }
    }

    /**
     * Splits one line off the input: slot 1 is the name before the first ':', slot 2 is the value
     * up to the first CR, LF or NUL, and slot 0 is the rest after any run of those characters.
     * Example: "TEL;CELL:123\r\nFN:Bob" gives "TEL;CELL", "123" and "FN:Bob". It returns null when
     * there is no ':' or the ':' is at index 0, which ends parsing.
     */
    private static String[] splitNameAndValue(String input) {
        int separatorIndex = 0;
        boolean finished = false;
        if (input == null)
            return null;
        if ((separatorIndex = input.indexOf(':', 0)) > 0) {
            String[] nodes = new String[3];
            nodes[1] = new String(input.substring(0, separatorIndex));
            int i = separatorIndex;
            finished = false;
            while (i < input.length() && finished == false) {
                if (input.charAt(i) == '\n' || input.charAt(i) == '\0'
                        || input.charAt(i) == '\r') {
                    finished = true;
                } else {
                    i++;
                }
            }
            // When the value runs to the end of the input, it is kept only if not empty; "FN:"
            // leaves slot 2 null.
            if (i < input.length())
                nodes[2] = new String(input.substring(separatorIndex + 1, i));
            else if (i > separatorIndex + 1)
                nodes[2] = new String(input.substring(separatorIndex + 1));
            finished = false;
            while (i < input.length() && finished == false) {
                if (input.charAt(i) == '\n' || input.charAt(i) == '\0'
                        || input.charAt(i) == '\r') {
                    i++;
                } else {
                    finished = true;
                }
            }
            // A null rest makes the next splitNameAndValue call return null, which ends the parse
            // loop.
            if (i < input.length())
                nodes[0] = new String(input.substring(i));
            else
                nodes[0] = null;
            return nodes;
        }
        return null;
    }

    /**
     * Looks up the name with any parameters removed, so "TEL;CELL" resolves to the TEL code; it
     * returns -1 for an unknown name.
     */
    private static int lookupTypeCode(String input) {
        String nextInput = null;
        int separatorIndex = 0;
        int type = -1;
        nextInput = input;
        if ((separatorIndex = input.indexOf(';', 0)) > 0)
            nextInput = input.substring(0, separatorIndex);
        Integer propertyCode = null;
        if ((propertyCode = (Integer) propertyTypes.get(nextInput)) != null)
            type = propertyCode.intValue();
        return type;
    }

    private static String stripParameters(String input) {
        int separatorIndex = 0;
        String value = input;
        if ((separatorIndex = input.indexOf(';', 0)) > 0)
            value = input.substring(0, separatorIndex);
        return value;
    }

    /**
     * Returns true for a null id or value, for VERSION with any value, and for BEGIN or END whose
     * value is VCARD; every other case returns false.
     */
    private boolean checkBoundary(String id, String value) {
        boolean validBounds = false;
        int parameterCode = 0;
        String version = null;
        if (id == null || value == null)
            return true;
        Integer sectionToken = null;
        if ((sectionToken = (Integer) sectionTokens.get(id)) != null) {
            parameterCode = sectionToken.intValue();
            switch (parameterCode) {
            case 2304: // BEGIN
                if ((sectionToken = (Integer) sectionTokens.get(value)) != null) {
                    int sectionCode = sectionToken.intValue();
                    if (sectionCode == 2306) // VCARD
                        validBounds = true;
                }
                break;
            case 2307: // VERSION
                version = new String(value);
                validBounds = true;
                break;
            case 2305: // END
                if ((sectionToken = (Integer) sectionTokens.get(value)) != null) {
                    int sectionCode = sectionToken.intValue();
                    if (sectionCode == 2306) // VCARD
                        validBounds = true;
                }
                break;
            default:
                break;
            }
        }
        return validBounds;
    }

    /**
     * Returns true only for codes listed in booleanFlags, that is N and ADR.
     */
    private static boolean isStructured(int code) {
        boolean structured = false;
        Boolean type = null;
        if ((type = (Boolean) booleanFlags.get(new Integer(code))) != null)
            structured = type.booleanValue();
        return structured;
    }

    /**
     * Splits a structured value on ';' into components, in a fixed order, until the text runs out.
     * With a holder, the components become children of that holder. With no holder, each component
     * is also stored on the target through splitParameter. Example: ADR value ";;Main St;Town"
     * sets POBOX and EXTADD to empty, STREET to "Main St" and LOCALITY to "Town", and leaves the
     * rest unset.
     */
    private void applyValue(AttributeNode holder, int propertyCode, String input) {
        String pendingValue = input;
        String[] propertyNodes = null;
        int i = 0;
        // FAMILY, GIVEN
        int[] nameFields = { 259, 258, };
        // POBOX, EXTADD, STREET, LOCALITY, REGION, PCODE, CTRY
        int[] addressComponents = { 1398, 1392, 1393,
                1394, 1395, 1396, 1397, };
        AttributeNode resultHolder = null;
        switch (propertyCode) {
        case 262: // ADR
            resultHolder = new AttributeNode(propertyCode);
            i = 0;
            while (i < addressComponents.length
                    && (propertyNodes = splitParameter(holder, pendingValue, addressComponents[i])) != null) {
                pendingValue = propertyNodes[0];
                AttributeNode parameterHolder = new AttributeNode(
                        addressComponents[i], propertyNodes[1]);
                if (holder != null)
                    holder.addChild(parameterHolder);
                else
                    resultHolder.addChild(parameterHolder);
                i++;
            }
            if (holder == null)
                target.setPropertyNode(propertyCode, resultHolder);
            break;
        case 268: // N
            i = 0;
            while (i < nameFields.length
                    && (propertyNodes = splitParameter(holder, pendingValue, nameFields[i])) != null) {
                pendingValue = propertyNodes[0];
                if (holder != null)
                    holder.addChild(new AttributeNode(nameFields[i], propertyNodes[1]));
                i++;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Lines with parameters go into the property's node tree, and plain lines set the property
     * value directly.
     */
    private void handleProperty(int propertyCode, String input, String value) {
        AttributeNode attrNode = null;
        int separatorIndex = 0;
        String pendingValue = null;
        String parameter = null;
        Object propertyValue = null;
        int parameterCode = 0;
        if ((separatorIndex = input.indexOf(';', 0)) > 0) {
            pendingValue = input;
            attrNode = null;
            parameter = null;
            parameterCode = 0;
            // The property node is created on first use and named after the bare property name.
            if ((propertyValue = target.getProperty(propertyCode)) == null) {
                target.createProperty(propertyCode);
                propertyValue = target.getProperty(propertyCode);
                ((AttributeNode) propertyValue).name = stripParameters(input);
            }
            if (propertyValue instanceof AttributeNode) {
                AttributeNode parentNode = (AttributeNode) propertyValue;
                String[] parameters;
                // The first split drops the property name, so the loop sees only the parameters.
                parameters = splitParameters(pendingValue);
                pendingValue = parameters[0];
                // Children are looked up on the root node; new ones are chained under the last created node
                while ((parameters = splitParameters(pendingValue)) != null) {
                    pendingValue = parameters[0];
                    parameter = parameters[1];
                    // Unknown parameter names get code -1 but are still added by name.
                    parameterCode = parameterTypes.get(parameter) != null ? ((Integer) parameterTypes.get(parameter)).intValue() : -1;
                    // A child found on the root becomes attrNode but not the new parent. Example:
                    // after TEL;WORK;VOICE, a later TEL;WORK;FAX puts FAX directly under TEL.
                    if ((attrNode = (AttributeNode) ((AttributeNode) propertyValue).findChild(parameter)) == null) {
                        attrNode = new AttributeNode(parameterCode);
                        attrNode.name = parameter;
                        parentNode.addChild(attrNode);
                        parentNode = attrNode;
                    }
                }
                // The value goes to the node of the last parameter on the line, whether that node
                // was found or created.
                if (isStructured(propertyCode))
                    applyValue(attrNode, propertyCode, value);
                else
                    attrNode.value = value;
            }
        } else {
            if (isStructured(propertyCode))
                applyValue(null, propertyCode, value);
            else
                target.setProperty(propertyCode, value);
        }
    }

    /**
     * Uses of the target build on one another, since later lines may add children to nodes created
     * by earlier ones.
     */
    public final void parse() {
        String input = source;
        String[] nodes = null;
        int tokenCode = 0;
        if (target != null)
            target.clear();
        while ((nodes = splitNameAndValue(input)) != null) {
            input = nodes[0];
            if ((tokenCode = lookupTypeCode(nodes[1])) != -1) {
                handleProperty(tokenCode, nodes[1], nodes[2]);
            } else if (checkBoundary(nodes[1], nodes[2])) {
                continue;
            }
        }
    }

    /**
     * Property names mapped to property codes; lookupTypeCode returns these, and handleProperty
     * and the target use them as keys.
     */
    private static Hashtable propertyTypes = new Hashtable(32);

    static {
        propertyTypes.put("NICKNAME", new Integer(257));
        propertyTypes.put("GIVEN", new Integer(258));
        propertyTypes.put("FAMILY", new Integer(259));
        propertyTypes.put("TEL", new Integer(260));
        propertyTypes.put("EMAIL", new Integer(261));
        propertyTypes.put("ADR", new Integer(262));
        propertyTypes.put("ID", new Integer(263));
        propertyTypes.put("AVATARID", new Integer(264));
        propertyTypes.put("PM", new Integer(265));
        propertyTypes.put("TYPE", new Integer(266));
        propertyTypes.put("FN", new Integer(267));
        propertyTypes.put("N", new Integer(268));
    }

    /**
     * Parameter and component names mapped to codes for AttributeNode children.
     */
    private static Hashtable parameterTypes = new Hashtable(32);

    static {
        parameterTypes.put("NUMBER", new Integer(1281));
        parameterTypes.put("PREF", new Integer(1282));
        parameterTypes.put("WORK", new Integer(1283));
        parameterTypes.put("HOME", new Integer(1284));
        parameterTypes.put("VOICE", new Integer(1285));
        parameterTypes.put("FAX", new Integer(1286));
        parameterTypes.put("MSG", new Integer(1287));
        parameterTypes.put("CELL", new Integer(1288));
        parameterTypes.put("PAGER", new Integer(1289));
        parameterTypes.put("BBS", new Integer(1290));
        parameterTypes.put("MODEM", new Integer(1291));
        parameterTypes.put("CAR", new Integer(1292));
        parameterTypes.put("ISDN", new Integer(1293));
        parameterTypes.put("VIDEO", new Integer(1294));
        parameterTypes.put("AOL", new Integer(1312));
        parameterTypes.put("AppleLink", new Integer(1313));
        parameterTypes.put("ATTMail", new Integer(1314));
        parameterTypes.put("CIS", new Integer(1315));
        parameterTypes.put("eWorld", new Integer(1316));
        parameterTypes.put("INTERNET", new Integer(1317));
        parameterTypes.put("IBMMail", new Integer(1318));
        parameterTypes.put("MCIMail", new Integer(1319));
        parameterTypes.put("POWERSHARE", new Integer(1320));
        parameterTypes.put("PRODIGY", new Integer(1321));
        parameterTypes.put("TLX", new Integer(1322));
        parameterTypes.put("X400", new Integer(1323));
        parameterTypes.put("DOM", new Integer(1344));
        parameterTypes.put("INTL", new Integer(1345));
        parameterTypes.put("POSTAL", new Integer(1346));
        parameterTypes.put("PARCEL", new Integer(1347));
        // Hashtable.put replaces the earlier entry, so lookups of HOME and WORK give 1348 and
        // 1349, not the values put above.
        parameterTypes.put("HOME", new Integer(1348));
        parameterTypes.put("WORK", new Integer(1349));
        parameterTypes.put("POBOX", new Integer(1398));
        parameterTypes.put("EXTADD", new Integer(1392));
        parameterTypes.put("STREET", new Integer(1393));
        parameterTypes.put("LOCALITY", new Integer(1394));
        parameterTypes.put("REGION", new Integer(1395));
        parameterTypes.put("PCODE", new Integer(1396));
        parameterTypes.put("CTRY", new Integer(1397));
    }

    /**
     * Tokens that checkBoundary recognises on lines outside the property table.
     */
    private static Hashtable sectionTokens = new Hashtable(32);

    static {
        sectionTokens.put("BEGIN", new Integer(2304));
        sectionTokens.put("END", new Integer(2305));
        sectionTokens.put("VCARD", new Integer(2306));
        sectionTokens.put("VERSION", new Integer(2307));
    }

    private static Hashtable booleanFlags = new Hashtable(32);

    static {
        // N and ADR carry structured values
        booleanFlags.put(new Integer(268), new Boolean(true));
        booleanFlags.put(new Integer(262), new Boolean(true));
    }

}

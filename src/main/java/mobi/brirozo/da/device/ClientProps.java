/*
 * Applies client-side property data and property-matched rules on top of properties already
 * detected for a device. putProperties first parses a string of entries separated by '|', writing
 * each typed value into the given Properties. It then picks the first rule group whose property
 * matchers all pass against those properties. A chosen group can re-run the tree walk with its own
 * user agent, after which the parsed client values are written again, and then the group's fixed
 * property/value pairs are applied, so later writes override earlier ones. ruleGroups and
 * propMatcherIdsInUse are inherited fields shared with the base class.
 */
package mobi.brirozo.da.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.brirozo.da.DataType;
import mobi.brirozo.da.Properties;

class ClientProps extends PostWalkRules {
    protected static final String CP_RULES = "cpr";
    private static final String USER_AGENT = "ua";
    private static final String OPERATOR_EQUALS = "=";
    private static final String OPERATOR_NOT_EQUALS = "!=";
    private static final String OPERATOR_LESS_THAN = "<";
    private static final String OPERATOR_LESS_THAN_EQUALS = "<=";
    private static final String OPERATOR_GREATER_THAN = ">";
    private static final String OPERATOR_GREATER_THAN_EQUALS = ">=";

    /**
     * Parallel arrays: a value character equal to HTML_ESCAPE_FROM[j] is replaced by
     * HTML_ESCAPE_TO[j], so both must keep the same length and order.
     */
    private static final char[] HTML_ESCAPE_FROM = new char[]{'&', '"', '<', '>'};
    private static final String[] HTML_ESCAPE_TO = new String[]{"&amp;", "&quot;", "&lt;", "&gt;"};

    public ClientProps(Tree tree) {
        super(tree, tree.detectionData.cpRules);
        // The rules are handed to the base class and the tree's reference is then cleared, so
        // detection data no longer holds them.
        tree.detectionData.cpRules = null;
    }

    @Override
    protected void initGetMatcherPropertyIds(Map<String, Object> group) {
        // Each matcher's property id is recorded once in propMatcherIdsInUse; a group without a
        // "p" list adds nothing.
        if (group.containsKey("p")) {
            ArrayList<Map<String, Integer>> propertyMatchers = (ArrayList<Map<String, Integer>>) group.get("p");
            int size = propertyMatchers.size();
            for (short i = 0; i < size; i++) {
                Map<String, Integer> matcherItem = propertyMatchers.get(i);
                Integer propId = matcherItem.get("p");
                if (!propMatcherIdsInUse.contains(propId)) {
                    propMatcherIdsInUse.add(propId);
                }
            }
        }
    }

    protected final void putProperties(String clientSide, Properties treeProperties) {
        // Parsing already writes each client value into treeProperties; the returned map keeps the
        // type-prefixed keys so the values can be written again below.
        Map<String, Object> clientProperties = parseClientSideProperties(clientSide, treeProperties);
        ClientPropsRuleSet rulesToRun = getRulesToRun(treeProperties);
        if (rulesToRun != null) {
            String userAgent = rulesToRun.userAgent;
            if (userAgent != null) {
                // Re-walking with the group's user agent may overwrite properties, so the client
                // values are reapplied right after it to take precedence; each key's first
                // character is the type and the rest is the property name.
                this.tree.putTreeWalkProperties(userAgent, null, treeProperties);
                for (Map.Entry<String, Object> entry : clientProperties.entrySet()) {
                    String propTypeName = entry.getKey();
                    treeProperties.put(propTypeName.substring(1), this.tree.detectionData.propertyPool.getPropertyByValue(entry.getValue(), propTypeName.charAt(0)));
                }
            }
            // Rule entries are applied last: each "p" index resolves to a property name and type
            // and each "v" index to a value, overriding anything written earlier.
            ArrayList<Map<String, Integer>> ruleSet = rulesToRun.ruleSet;
            int size = ruleSet.size();
            for (short i = 0; i < size; i++) {
                Map<String, Integer> propIdValId = ruleSet.get(i);
                DetectionData.PropertyNameType propTypeName = this.tree.detectionData.getPropertyNameTypeByIndex(propIdValId.get("p"));
                treeProperties.put(propTypeName.name, this.tree.detectionData.propertyPool.getPropertyByValue(this.tree.detectionData.getPropertyValueByIndex(propIdValId.get("v")), propTypeName.type));
            }
        }
    }

    /**
     * Parse client side properties
     */
    protected final Map<String, Object> parseClientSideProperties(String clientSide, Properties treeProperties) {
        // Each entry is a key, ':' and a value; the key's first character is the type (b, i, s or
        // d) and the rest may use only letters, digits and '.'. Example: ijsver:5|sx:a<b returns
        // ijsver -> 5 and sx -> "a&lt;b", and puts jsver and x into treeProperties.
        Map<String, Object> props = new HashMap<>();
        clientSide = clientSide.trim();
        try {
            boolean isKey = true; //as opposed to value
            boolean isType = true; //as opposed to name
            boolean keyOk = true;
            int numChars = clientSide.length() - 1;
            StringBuilder name = new StringBuilder();
            StringBuilder value = new StringBuilder();
            for (int i = 0; i <= numChars; i++) {
                char c = clientSide.charAt(i);
                switch (c) {
                    case '"':
                        char nextC = i < numChars ? clientSide.charAt(i + 1) : 0;
                        // A quote is dropped when it starts the input, sits in a key, opens a
                        // value, or is followed by '|', another quote or the end; only a quote
                        // inside a value is kept, and it is escaped to &quot; below.
                        if (i != 0 && i != numChars && !isKey && value.length() != 0 && nextC != '|' && nextC != '"') {
                            break;
                        }
                        continue;
                    // Every colon is dropped and switches to value mode, including a colon found
                    // inside a value.
                    case ':':
                        isKey = false;
                        continue;
                    case '|':
                        // An entry with a bad key is skipped without stopping the parse. A
                        // non-numeric b or i value, or an empty key such as one from a leading
                        // '|', throws and ends parsing through the catch below, keeping only the
                        // entries stored before it.
                        if (keyOk) {
                            String propName = name.toString();
                            char type = propName.charAt(0);
                            Object typedValue;
                            if (type == 'b' || type == 'i') {
                                typedValue = Integer.parseInt(value.toString());
                            } else {
                                typedValue = value.toString();
                            }
                            props.put(propName, typedValue);
                            treeProperties.put(propName.substring(1), this.tree.detectionData.propertyPool.getPropertyByValue(typedValue, type));
                        }
                        name.setLength(0);
                        value.setLength(0);
                        isKey = true;
                        keyOk = true;
                        isType = true;
                        continue;
                    default:
                        break;
                }
                if (!isKey) {
                    byte j;
                    int escapeLen = HTML_ESCAPE_FROM.length;
                    for (j = 0; j < escapeLen; j++) {
                        if (HTML_ESCAPE_FROM[j] == c) {
                            value.append(HTML_ESCAPE_TO[j]);
                            break;
                        }
                    }
                    // j reaches escapeLen only when no escape character matched.
                    if (j == escapeLen) {
                        value.append(c);
                    }
                } else {
                    if (isType) {
                        // Only the first key character is checked against the type letters; later
                        // characters go through the range test below.
                        if (!(c == 'b' || c == 'i' || c == 's' || c == 'd')) {
                            keyOk = false;
                        }
                        isType = false;
                    } else if ((c < '0' && c != '.') || (c > 'z' || (c > '9' && c < 'A') || (c > 'Z' && c < 'a'))) {
                        keyOk = false;
                    }
                    name.append(c);
                }
            }
            // The last entry has no trailing '|', so it is stored here the same way; input ending
            // in '|' leaves an empty name, which throws and is absorbed by the catch.
            if (keyOk) {
                String propName = name.toString();
                char type = propName.charAt(0);
                Object typedValue;
                if (type == 'b' || type == 'i') {
                    typedValue = Integer.parseInt(value.toString());
                } else {
                    typedValue = value.toString();
                }
                props.put(propName, typedValue);
                treeProperties.put(propName.substring(1), this.tree.detectionData.propertyPool.getPropertyByValue(typedValue, type));
            }
        } catch (Exception e) {
            //Malformed client side data is ignored
        }
        return props;
    }

    @Override
    protected List<Object> initRuleSets(Map<String, Object> group) {
        Map<String, Object> item = new HashMap<>();
        item.put("r", group.get("r"));
        List<Object> ruleSets = new ArrayList<>();
        ruleSets.add(item);
        return ruleSets;
    }

    /**
     * Pairs the chosen group's user agent, which may be null, with its rule entries.
     */
    private class ClientPropsRuleSet {
        public final String userAgent;
        public final ArrayList ruleSet;

        ClientPropsRuleSet(String userAgent, ArrayList ruleSet) {
            this.userAgent = userAgent;
            this.ruleSet = ruleSet;
        }
    }

    /**
     * Groups are tried in list order and the first full match wins; a group without "p" matchers
     * is never chosen, and null means no group matched.
     */
    private ClientPropsRuleSet getRulesToRun(Properties treeProperties) {
        int size = ruleGroups.size();
        for (short i = 0; i < size; i++) {
            Map group = ruleGroups.get(i);
            ArrayList propertyMatchers = (ArrayList) group.get("p");
            boolean propMatch = propertyMatchers != null && checkPropertiesMatch(propertyMatchers, treeProperties);
            if (propMatch) {
                String userAgent = (String) group.get(USER_AGENT);
                ArrayList ruleSet = (ArrayList) group.get("r");
                return new ClientPropsRuleSet(userAgent, ruleSet);
            }
        }
        return null;
    }

    /**
     * All matchers must pass: a property absent from treeProperties or a failed comparison returns
     * false at once, and an empty matcher list returns false because propMatch starts false.
     */
    private boolean checkPropertiesMatch(ArrayList propertyMatchers, Properties treeProperties) {
        boolean propMatch = false;
        int size = propertyMatchers.size();
        for (byte i = 0; i < size; i++) {
            Map matcherDetails = (Map) propertyMatchers.get(i);
            Integer propId = (Integer) matcherDetails.get("p");
            DetectionData.PropertyNameType propTypeName = this.tree.detectionData.getPropertyNameTypeByIndex(propId);
            String propName = propTypeName.name;
            if (!treeProperties.containsKey(propName)) {
                return false;
            }
            Object detectedValue = treeProperties.get(propName).value();
            Integer propValId = (Integer) matcherDetails.get("v");
            Object expectedValue = this.tree.detectionData.getPropertyValueByIndex(propValId);
            String operator = (String) matcherDetails.get("o");
            propMatch = compareValues(detectedValue, expectedValue, operator, propTypeName.type);
            if (!propMatch) {
                return false;
            }
        }
        return propMatch;
    }

    private boolean compareValues(Object detectedValue, Object expectedValue, String operator, byte propType) {
        // Type 0 compares as booleans and type 7 as strings for "=" and "!=". Type 3 compares as
        // int, whether a value is held as a number or as text. Any other type never matches.
        switch (propType) {
            case DataType.BOOLEAN:
                detectedValue = PropertyPool.getAsBoolean(detectedValue);
                expectedValue = PropertyPool.getAsBoolean(expectedValue);
            // Boolean values reach here already converted, since the case above has no break.
            case DataType.STRING:
                if (operator.equals(OPERATOR_EQUALS)) {
                    return detectedValue.toString().equals(expectedValue.toString());
                } else if (operator.equals(OPERATOR_NOT_EQUALS)) {
                    return !detectedValue.toString().equals(expectedValue.toString());
                }
            case DataType.INTEGER:
                int dVal = Integer.parseInt(detectedValue.toString());
                int eVal = Integer.parseInt(expectedValue.toString());
                // Example: detected 5, expected 3 with operator ">=" fails this equality check and
                // passes the greater-than check below, returning true.
                if (dVal == eVal && (operator.equals(OPERATOR_EQUALS) || operator.equals(OPERATOR_LESS_THAN_EQUALS) || operator.equals(OPERATOR_GREATER_THAN_EQUALS))) {
                    return true;
                }
                if (dVal > eVal && (operator.equals(OPERATOR_GREATER_THAN) || operator.equals(OPERATOR_GREATER_THAN_EQUALS))) {
                    return true;
                }
                if (dVal < eVal && (operator.equals(OPERATOR_LESS_THAN) || operator.equals(OPERATOR_LESS_THAN_EQUALS))) {
                    return true;
                }
                if (dVal != eVal && operator.equals(OPERATOR_NOT_EQUALS)) {
                    return true;
                }
        }
        return false;
    }
}

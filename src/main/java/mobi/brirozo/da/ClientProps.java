package mobi.brirozo.da;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import mobi.brirozo.da.exception.ClientPropertiesException;

/**
 * Applies client side properties to detected properties and runs the rules that match them.
 */
class ClientProps extends PostWalkRules {
    /**
     * Name of the tree branch holding these rules. It is passed to the base class, which reads the
     * "rg" rule groups from it.
     */
    protected static final String CP_RULES = "cpr"; // rules tree branch

    private static final String USER_AGENT = "ua"; // Override User-Agent

    // Matcher operator types
    private static final String OPERATOR_EQUALS = "=";
    private static final String OPERATOR_NOT_EQUALS = "!=";
    private static final String OPERATOR_LESS_THAN = "<";
    private static final String OPERATOR_LESS_THAN_EQUALS = "<=";
    private static final String OPERATOR_GREATER_THAN = ">";
    private static final String OPERATOR_GREATER_THAN_EQUALS = ">=";
    private static final Pattern PROPERTY_NAME_ALLOWED_CHARS_PATTERN = Pattern.compile("(?i)^[a-z0-9.]+$");

    // Characters escaped in values - must be same length array
    private static final String[] HTML_ESCAPE_FROM = new String[] { "&", "\"", "<", ">" };
    /**
     * Values are replaced pairwise by index, so both arrays need the same length and order. The
     * ampersand goes first; otherwise the ampersands added for the other characters would be
     * escaped again, turning < into &amp;lt;.
     */
    private static final String[] HTML_ESCAPE_TO = new String[] { "&amp;", "&quot;", "&lt;", "&gt;" };

    public ClientProps(HashMap tree) {
        super(tree, CP_RULES);
    }

    /**
     * Here "p" is a list of matcher maps, each naming its property id under "p". Each id is added
     * once, in first-seen order, to the list passed in, and that same list is returned.
     */
    protected List initGetMatcherPropertyIds(HashMap rule, List matcherPropertyIdsInUse) {
        // Do we need to do anything with a client prop rules matcher property?
        if (rule.containsKey("p")) {
            String itemId;
            ArrayList ruleSetArr = (ArrayList)rule.get("p");
            HashMap itemHmap;

            for (short i = 0; i < ruleSetArr.size(); i++) {
                itemHmap = ((HashMap)ruleSetArr.get(i));
                itemId = itemHmap.get("p").toString();

                if (!matcherPropertyIdsInUse.contains(itemId)) {
                    matcherPropertyIdsInUse.add(itemId);
                }
            }
        }
        return matcherPropertyIdsInUse;
    }

    /**
     * Client rule groups hold one flat "r" list. It is wrapped as a single rule set so it has the
     * shape the base class walks for every branch.
     */
    protected List initRuleSets(HashMap rule) {
        HashMap ruleSetHmap = new HashMap();
        ruleSetHmap.put("r", rule.get("r")); // prepare rule sets tree branch by putting rules into a template node
                                             // Making look like: [ { "r": [] } ]
        List ruleSetArrList = new ArrayList();
        ruleSetArrList.add(ruleSetHmap);

        return ruleSetArrList;
    }

    /**
     * Fetches the client side properties into the property HashMap
     *
     * @param propsHmap
     * @param clientPropsStr
     * @param returnTyped
     * @return HashMap The enriched properties HashMap
     */
    protected final HashMap getProperties(HashMap propsHmap, String clientPropsStr, boolean returnTyped)
            throws ClientPropertiesException {

        // A null string parses to a null map. Decoding errors surface as ClientPropertiesException
        // before any merge happens.
        return getProperties(propsHmap, parseClientSideProperties(clientPropsStr, returnTyped), returnTyped);
    }

    /**
     * Fetches the client side properties into the property HashMap
     *
     * @param propsHmap
     * @param clientPropsHmap
     * @param returnTyped
     * @return HashMap The enriched properties HashMap
     */
    protected final HashMap getProperties(HashMap propsHmap, HashMap clientPropsHmap, boolean returnTyped) {
        // Apply client side properties initially as they could affect any of what follows
        Api.mergeProperties(propsHmap, clientPropsHmap);

        // Check for matching rules and apply to properties
        ArrayList rulesArr = (ArrayList)branch.get("rg");
        // Matching runs after the merge, so client values can satisfy or fail rule matchers.
        ClientPropsRuleSet rule = getRulesToRun(propsHmap, rulesArr, returnTyped);

        if (rule != null) {
            String userAgent = rule.getUserAgent();

            // Check for overriding user agent
            if (userAgent != null) {
                Api.mergeProperties(propsHmap,
                        Api.getProperties(tree, userAgent, null, returnTyped, false));
                // Re-apply the client values so they take precedence over those the override user
                // agent brings.
                Api.mergeProperties(propsHmap, clientPropsHmap);
            }

            // Process found rule
            ArrayList rules = rule.getRuleSet();

            String propertyId;

            // Rule values are written last, so they override both detected and client values for
            // the same property.
            for (short i = 0; i < rules.size(); i++) {
                HashMap propHmap = (HashMap)rules.get(i);
                propertyId = propHmap.get("p").toString();
                // "v" is a value id, resolved through the tree to a string or a typed value.
                Integer propVal = (Integer)propHmap.get("v");
                // Set the owning properties name => value
                propsHmap.put(Api.propertyFromId(tree, propertyId),
                        Api.getValue(tree, propertyId, propVal, returnTyped));
            }
        }
        return propsHmap;
    }

    /**
     * Basic type check: the value string must contain the property id followed by the check string.
     *
     * @param propertyValueStr
     * @param propertyCheckStr
     * @param propertyIdStr
     * @return boolean True when the value is null or contains propertyIdStr followed by propertyCheckStr
     */
    protected static boolean propertyTypeCheck(String propertyValueStr, String propertyCheckStr, String propertyIdStr) {
        // Example: id "bname" with check ":" requires "bname:" somewhere in the value. A null
        // value passes.
        boolean typeCheck = true;
        if (propertyValueStr != null &&
                !propertyValueStr.contains(new StringBuffer().append(propertyIdStr).append(propertyCheckStr).toString())) {
            typeCheck = false;
        }

        return typeCheck;
    }

    /**
     * Takes the client props string of the format bname:value|iname:10 (a type char followed by the property name,
     * a colon and the value, entries separated by |) and turns it into a hashmap of names to values.
     *
     * @param clientPropsStr
     * @param convertTypes
     */
    protected static HashMap parseClientSideProperties(String clientPropsStr, boolean convertTypes)
            throws ClientPropertiesException {

        HashMap clientPropertiesHmap = null;

        // A null string yields null rather than an empty map. A blank string yields an empty map,
        // because the lone flush after the loop has no name.
        if (clientPropsStr != null) {
            try {
                final String chars = clientPropsStr.trim();

                clientPropertiesHmap = new HashMap();

                final StringBuffer name = new StringBuffer();
                final StringBuffer value = new StringBuffer();
                boolean readingName = true;
                char type = '\0';

                final int len = chars.length() - 1;
                for (int i = 0; i <= len; i++) {
                    final char c = chars.charAt(i);

                    switch (c) {
                    case '|':
                        // A pipe always ends an entry, even inside quotes; quotes do not protect
                        // separators.
                        appendPropVal(clientPropertiesHmap, name, value, type, convertTypes);
                        name.delete(0, name.length());
                        value.delete(0, value.length());
                        type = '\0';
                        readingName = true;
                        break;

                    case ':':
                        // The colon itself is never stored, so any later colon in the same entry
                        // is dropped from the value.
                        readingName = false;
                        break;

                    case '"':
                        char nextc = '\0';
                        if (i < len) {
                            nextc = chars.charAt(i + 1);
                        }
                        // A quote inside a value is kept, enclosing quotes are dropped
                        if (i != 0 && i != len && !readingName && value.length() != 0 && nextc != '|' && nextc != '"') {
                            // Example: sname:"x"y" gives x"y, since the opening quote meets an
                            // empty value and the closing one is the last character. A doubled
                            // quote keeps one, so a""b gives a"b.
                            value.append(c);
                        }
                        break;
                        
                    default:
                        if (readingName) {
                            if (type == '\0') {
                                // The first name character is the type. Anything other than b, i,
                                // s or d aborts the whole string.
                                if (c == 'b' || c == 'i' || c == 's' || c == 'd') {
                                    type = c;
                                } else {
                                    throw new Exception(new StringBuffer().append("Invalid/missing type:").append(c).toString());
                                }
                            } else {
                                name.append(c);
                            }
                        } else {
                            value.append(c);
                        }
                        break;
                    }
                }
                // Flush the last entry, which has no trailing pipe.
                appendPropVal(clientPropertiesHmap, name, value, type, convertTypes);
            } catch (final Exception x) {
                // Any failure, including one from typed conversion, is rethrown wrapped, and no
                // partial map is returned.
                throw new ClientPropertiesException("Could not decode client properties", x);
            }
        }

        return clientPropertiesHmap;
    }

    /**
     * Entries with an empty or disallowed name are dropped silently, not reported. A repeated name
     * overwrites the earlier value. A non-empty name implies the type char was set.
     */
    private static void appendPropVal(final HashMap clientPropertiesHmap, final StringBuffer name,
            final StringBuffer value, final char type, final boolean convertTypes) {
        final String key = name.toString();
        Object val = value.toString();

        // Allow only letters, digits and dot (.) in names, example: js.version
        if (!key.isEmpty() && PROPERTY_NAME_ALLOWED_CHARS_PATTERN.matcher(key).matches()) {

            // Escaping happens before typed conversion, so string values are stored escaped; for
            // example, a<b is stored as a&lt;b.
            for (byte x = 0; x < HTML_ESCAPE_FROM.length; x++) {
                val = ((String)val).replace(HTML_ESCAPE_FROM[x], HTML_ESCAPE_TO[x]);
            }

            if (convertTypes) {
                val = Api.convertToTyped(val, type);
            }

            clientPropertiesHmap.put(key, val);
        }
    }

    /**
     * Take a set of properties and find the first branch rule whose property matchers all match them.
     *
     * @param propsHmap
     * @param rulesArrList
     * @param returnTyped
     */
    private ClientPropsRuleSet getRulesToRun(HashMap propsHmap, ArrayList rulesArrList, boolean returnTyped) {
        // Rule groups are tried in tree order, and only the first that matches is used. Returns
        // null when none match.
        ClientPropsRuleSet matchingRuleSet = null;
        HashMap braHmap;

        // Fetch the branch rules in order each rule will contain a set of properties that must match
        for (short i = 0; i < rulesArrList.size(); i++) {
            braHmap = (HashMap)rulesArrList.get(i);

            if (braHmap.get("p") != null && checkPropertiesMatch((ArrayList)braHmap.get("p"), propsHmap, returnTyped)) {
                String userAgent = (String)braHmap.get(USER_AGENT);
                ArrayList ruleSetArr = (ArrayList)braHmap.get("r");

                matchingRuleSet = new ClientPropsRuleSet(userAgent, ruleSetArr);
                break;
            }
        }
        return matchingRuleSet;
    }

    /**
     * Checks every matcher against the properties; all of them must match.
     *
     * @param matcherArrList
     * @param propsHmap
     * @param returnTyped
     * @return boolean <br>
     *         true - match <br>
     *         false - no match found
     */
    private boolean checkPropertiesMatch(ArrayList matcherArrList, HashMap propsHmap, boolean returnTyped) {
        // Starts false, so a rule with an empty matcher list never matches.
        boolean trueFalsePassFail = false;
        HashMap matchersHmap;

        String propertyId, propertyName, compareOperator, typ;
        Object detectedValue, expectedValue;

        for (byte i = 0; i < matcherArrList.size(); i++) {
            // Obtain matcher values to do comparison against detected values
            matchersHmap = (HashMap)matcherArrList.get(i);
            propertyId = matchersHmap.get("p").toString(); // property id
            propertyName = Api.propertyFromId(tree, propertyId); // property name

            if (!propsHmap.containsKey(propertyName)) {
                // Property was not detected, result must be a fail
                trueFalsePassFail = false; // all matches must be true
                break;
            }

            // Convert the detected value to a typed object value
            detectedValue = propsHmap.get(propertyName);
            
            if (!returnTyped) {
                // Untyped properties hold strings, so they are converted to compare like the typed
                // matcher value.
                detectedValue = Api.convertToTyped(tree, detectedValue, propertyId);
            }

            // Convert the expected value to a typed object value
            expectedValue = Api.valueAsTypedFromId(tree, (Integer)matchersHmap.get("v"), propertyId);

            // Match type
            compareOperator = (String)matchersHmap.get("o");

            // Compare in the following way:
            // <property_result> <operator> <expected_value>

            typ = (String)propertyIdToType.get(propertyId); // property type char to do comparison on
            trueFalsePassFail = compareValues(detectedValue, expectedValue, compareOperator, typ);

            // If this one failed there cant be a match for this rule
            if (!trueFalsePassFail) {
                break;
            }
        }

        return trueFalsePassFail;
    }

    /**
     * Apply comparison between passed values
     */
    private boolean compareValues(Object detectedValue, Object expectedValue, String compareOperator, String typ) {
        boolean trueFalsePassFail = false;

        // Type chars b and s allow only = and !=, while i allows all six operators. Any other type
        // or operator gives false.
        switch (typ.charAt(0)) {

        // Boolean and string compare
        case 'b':
        case 's':
            if (compareOperator.equals(OPERATOR_EQUALS)) {
                // The two values are identical
                trueFalsePassFail = detectedValue.equals(expectedValue);
            } else if (compareOperator.equals(OPERATOR_NOT_EQUALS)) {
                // The values are different
                trueFalsePassFail = !detectedValue.equals(expectedValue);
            }
            break;

        // Integer compare
        case 'i':
            // Both values must be Integers here. Example: 5 >= 3 and 3 >= 3 hold, but 3 > 3 does
            // not.
            int detectedInt = (Integer)detectedValue;
            int expectedInt = (Integer)expectedValue;

            if (detectedInt == expectedInt && (compareOperator.equals(OPERATOR_EQUALS) ||
                    compareOperator.equals(OPERATOR_LESS_THAN_EQUALS) ||
                    compareOperator.equals(OPERATOR_GREATER_THAN_EQUALS))) {
                // The two values are identical
                trueFalsePassFail = true;
            } else if (detectedInt > expectedInt && (compareOperator.equals(OPERATOR_GREATER_THAN) ||
                    compareOperator.equals(OPERATOR_GREATER_THAN_EQUALS))) {
                // The detected value is greater than the expected one
                trueFalsePassFail = true;
            } else if (detectedInt < expectedInt && (compareOperator.equals(OPERATOR_LESS_THAN) ||
                    compareOperator.equals(OPERATOR_LESS_THAN_EQUALS))) {
                // The detected value is less than the expected one
                trueFalsePassFail = true;
            } else if (detectedInt != expectedInt && compareOperator.equals(OPERATOR_NOT_EQUALS)) {
                // The values are not the same
                trueFalsePassFail = true;
            }
            break;
        }
        return trueFalsePassFail;
    }
}

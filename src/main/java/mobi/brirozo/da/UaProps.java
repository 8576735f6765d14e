package mobi.brirozo.da;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class handles the generic fallback user agent processing
 */
class UaProps extends PostWalkRules {
    protected static final String UA_RULES = "uar";

    private static final String SKIP_IDS = "sk";

    // Regex match types node - should always be named as follows
    private static final String REGEXES = "reg"; // tree branch
    private static final String DEFAULT_REGEX_SET = "d"; // default set defined
    private static final String REFINE_REGEX_ID = "f"; // override regex defined
    private static final String SEARCH_REGEX_ID = "s"; // regex search
    private static final String RULE_REGEX_ID = "r"; // regex rule to fetch value
    private static final String REGEX_MATCH_POS = "m"; // regex position

    public UaProps(HashMap tree) {
        super(tree, UA_RULES); // ua rules tree branch

        // Runs after the base init. Both steps rewrite the shared tree: each rule group gets a
        // "tc" count, and "reg" is replaced by compiled patterns. A second UaProps on the same
        // tree would therefore fail to read "reg" as a map.
        initProcessRegexes();
    }

    /**
     * Template method override to handle custom property tree formats
     *
     * @param rule
     * @param matcherPropertyIdsInUse
     */
    protected List initGetMatcherPropertyIds(HashMap rule, List matcherPropertyIdsInUse) {
        // Here "p" is a map from property id to required value, unlike the list used by client
        // props. Only its keys are collected.
        if (rule.containsKey(PROPERTY_MATCHER)) {
            HashMap ruleHmap = (HashMap)rule.get(PROPERTY_MATCHER);
            String propertyValueId;

            Iterator it = ruleHmap.keySet().iterator();

            while (it.hasNext()) {
                propertyValueId = it.next().toString(); // property id

                if (!matcherPropertyIdsInUse.contains(propertyValueId)) {
                    matcherPropertyIdsInUse.add(propertyValueId);
                }
            }
        }
        return matcherPropertyIdsInUse;
    }

    /**
     * Template method override to handle custom property tree formats
     *
     * @param rule
     */
    protected List initRuleSets(HashMap rule) {
        List ruleSets = (List)rule.get(RULE_SET);
        // Stored for later lookups, which read "tc" instead of the list size.
        rule.put(RULE_SET_COUNT, new Integer(ruleSets.size()));

        return ruleSets;
    }

    /**
     * Walk regex array and create the compiled regex set, inserting any extra regexes defined under the API rule id
     * at their indexes
     */
    private void initProcessRegexes() {
        HashMap rgxHmap = (HashMap)branch.get(REGEXES);
        ArrayList finRgxArr = (ArrayList)rgxHmap.get(DEFAULT_REGEX_SET); // Pick up default regex set

        // Push any new dynamic regex to the properly indexed location
        if (rgxHmap.containsKey(Api._APIRuleId)) {
            HashMap dynRgxHmap = (HashMap)rgxHmap.get(Api._APIRuleId);

            Iterator it = dynRgxHmap.entrySet().iterator();
            Map.Entry<String,String> pairs;
            String newRgxIdx;
            int rgxIdx;

            while (it.hasNext()) {
                // First contains the regex ID, second contains the regex string
                pairs = (Map.Entry<String,String>)it.next();
                newRgxIdx = pairs.getKey();

                try {
                    // Extra regexes are inserted, not replaced, so later ones shift up. With d =
                    // [A, B, C] and entry "1" to X, the list becomes [A, X, B, C]. Rule regex
                    // indexes refer to the final list. Non-numeric keys are ignored, and an index
                    // above the list size throws.
                    rgxIdx = Integer.parseInt(newRgxIdx);
                    finRgxArr.add(rgxIdx, pairs.getValue());
                } catch (final NumberFormatException e) {
                }
            }
        }

        short listLen = (short)finRgxArr.size();
        ArrayList finRgx = new ArrayList(listLen);
        for (short i = 0; i < listLen; i++) {
            finRgx.add(Pattern.compile((String)finRgxArr.get(i)));
        }

        // From here on, "reg" holds Patterns at the indexes the rules refer to.
        branch.put(REGEXES, finRgx);
    }



    /**
     * Finds rules to do value extraction on for user agent parsing
     * <li>strategy for finding rule strings is
     * <li>if (properties match && ruleset > 1) then run regex on set
     * <li>if (regex found) then use this found rule property set
     * <li>if (properties match && ruleset = 1) then use this property set
     * <li>if (regex_run) then find matching rule
     *
     * @param uaString
     * @param properties
     * @param propertyIdsNeeded
     * @param returnTyped
     * @return HashMap List of found property ids and values (if found). Returns null if no ua properties required
     */
    protected HashMap getProperties(String uaString, HashMap properties, HashSet propertyIdsNeeded,
            boolean returnTyped) {

        HashMap returnPropertiesHmap = null;

        // Null is returned only here. Otherwise the map may be empty but is never null.
        if (skipUaRules(properties)) {
            return returnPropertiesHmap;
        }

        ArrayList regexesArr = (ArrayList)branch.get(REGEXES);
        
        ArrayList ruleSetToRun = getUaPropertyRules(uaString, properties, (ArrayList)branch.get(RULE_GROUPS),
                regexesArr);

        if (ruleSetToRun != null) {
            returnPropertiesHmap = extractProperties(ruleSetToRun, uaString, regexesArr, propertyIdsNeeded, returnTyped);
        }

        return returnPropertiesHmap;
    }

    /**
     * Extract the requested properties. Rules for property ids that are not needed are skipped
     *
     * @param ruleSetToRun
     * @param uaString
     * @param regexesArr
     * @param propertyIdsNeeded
     * @param returnTyped
     * @return
     */
    private HashMap extractProperties(ArrayList ruleSetToRun, String uaString, ArrayList regexesArr, HashSet propertyIdsNeeded,
            boolean returnTyped) {

        HashMap returnPropertiesHmap = new HashMap();

        HashMap braHmap;
        String matchedProp;
        Object typedValue;
        Pattern regex;
        String propertyId, propertyName;
        Integer intdRuleId, intdPropValue;
        Matcher match;

        for (int i = 0; i < ruleSetToRun.size(); i++) {
            braHmap = (HashMap)ruleSetToRun.get(i);
            propertyId = String.valueOf((Integer)braHmap.get(PROPERTY));

            // A null set of needed ids means every property is extracted.
            if (propertyIdsNeeded != null && !propertyIdsNeeded.contains(propertyId)) {
                // This property isnt requested so ignore it
                continue;
            }

            propertyName = Api.propertyFromId(tree, propertyId);

            // A fixed value id takes precedence over the regex for the same rule.
            if (braHmap.containsKey(PROPERTY_VALUE)) {
                intdPropValue = (Integer)braHmap.get(PROPERTY_VALUE); // used for level 2 exact string rules
                returnPropertiesHmap.put(propertyName, Api.getValue(tree, propertyId, intdPropValue, returnTyped));
            } else {
                intdRuleId = (Integer)braHmap.get(RULE_REGEX_ID);

                regex = (Pattern)regexesArr.get(intdRuleId);

                match = regex.matcher(uaString);

                if (match.find()) {
                    // find searches anywhere in the string, and "m" picks the capture group. A
                    // null or empty group leaves the property unset.
                    matchedProp = match.group(((Integer)braHmap.get(REGEX_MATCH_POS)).intValue());

                    if (matchedProp != null && !matchedProp.equals("")) {
                        if (returnTyped) {
                            typedValue = Api.convertToTyped(tree, matchedProp, propertyId);
                        } else {
                            typedValue = matchedProp;
                        }

                        // A later rule for the same property overwrites an earlier one. Values
                        // found by search regexes are appended last, so they win over
                        // property-matched ones.
                        returnPropertiesHmap.put(propertyName, typedValue);
                    }
                }
            }
        }

        return returnPropertiesHmap;
    }

    /**
     * When a property is present and set to true it should be skipped for ua rule running
     *
     * @param propertiesHmap
     * @return
     */
    private boolean skipUaRules(HashMap propertiesHmap) {
        boolean skipRules = false;
        String propertyId;
        ArrayList skipIdsArr = (ArrayList)branch.get(SKIP_IDS);

        // Here properties are keyed by id and hold value ids. The first skip property whose value
        // reads true stops all ua rules.
        for (short i = 0; i < skipIdsArr.size(); i++) {
            propertyId = String.valueOf(skipIdsArr.get(i));

            if (propertiesHmap.containsKey(propertyId)) {
                Object value = Api.valueFromId(tree, (Integer)propertiesHmap.get(propertyId));

                if (value != null && Api.toBoolean(value)) {
                    skipRules = true;
                    break;
                }
            }
        }
        return skipRules;
    }

    /**
     * Exposes ability to find a ruleset set based on properties found and/or run regex checks to match rule set
     *
     * @param userAgent
     * @param propertiesHmap
     * @param ruleGroupsArr
     * @param regexesArr
     * @return
     */
    private ArrayList getUaPropertyRules(String userAgent, HashMap propertiesHmap, ArrayList ruleGroupsArr,
            ArrayList regexesArr) {

        // First obtain any rules that can be found based only on the name/value pair in the result properties
        ArrayList ruleSets = findRulesByProperties(ruleGroupsArr, userAgent, propertiesHmap, regexesArr);

        // Next obtain any rules that can be found only after applying regex rules
        ArrayList ruleSetsByRegex = findRulesByRegex(ruleGroupsArr, userAgent, regexesArr);

        // If the regex checks have also produced a rule set the add to current ruleset
        if (ruleSetsByRegex != null) {
            ruleSets.addAll(ruleSetsByRegex);
        }

        // Never null, because the property list is always created, possibly empty.
        return ruleSets;
    }



    /**
     * First check for property value matches. All matches must be true before a ruleset will be selected.
     *
     * @param ruleArrList
     * @param uaString
     * @param properties
     * @param regExesArr
     */
    private ArrayList findRulesByProperties(ArrayList ruleArrList, String uaString, HashMap properties,
            ArrayList regExesArr) {

        ArrayList ruleSetArrList = new ArrayList();
        HashMap currRuleHmap;
        HashMap ruleMatchSetHmap;

        // Fetch the branch rules in order each rule will contain a set of properties that must exist
        for (short i = 0; i < ruleArrList.size(); i++) {
            // Every matching group contributes its rules, unlike the search pass, which stops at
            // the first hit.
            currRuleHmap = (HashMap)ruleArrList.get(i);

            ruleMatchSetHmap = (HashMap)currRuleHmap.get(PROPERTY_MATCHER);

            if (ruleMatchSetHmap != null && checkPropertiesMatch(ruleMatchSetHmap, properties)) {
                ArrayList ruleSetArr = (ArrayList)currRuleHmap.get(RULE_SET);
                int ruleSetCount = ((Integer)currRuleHmap.get(RULE_SET_COUNT)).intValue();

                ArrayList rsArr = null; // ruleset array to be selected

                // With several rule sets, the refine regex picks one, and none may match. A single
                // set is used without any regex. A count of zero would fail on get(0).
                if (ruleSetCount > 1) {
                    rsArr = findRulesToRunByRegex(uaString, ruleSetArr, ruleSetCount, regExesArr, REFINE_REGEX_ID);
                } else {
                    // Single rule set, use its rules directly
                    rsArr = (ArrayList)((HashMap)ruleSetArr.get(0)).get(RULE_ARR);
                }

                if (rsArr != null) {
                    ruleSetArrList.addAll(rsArr);
                }
            }
        }
        return ruleSetArrList;
    }

    /**
     * Simple compare of properties to match. All matcher properties must exist with equal values.
     *
     * @param ruleMatcherPropertiesHmap
     * @param propertiesHmap
     * @return
     */
    private boolean checkPropertiesMatch(HashMap ruleMatcherPropertiesHmap, HashMap propertiesHmap) {
        // Starts false, so an empty matcher map never matches. Values are compared with equals, so
        // both sides must be the same type.
        boolean matches = false;
        String propertyId;

        Iterator it = ruleMatcherPropertiesHmap.entrySet().iterator();
        Map.Entry<String,String> pairs;

        // Loop until ruleMatcherPropertiesHmap entries end reached or one fails
        while (it.hasNext()) {
            pairs = (Map.Entry<String,String>)it.next();
            propertyId = pairs.getKey();

            if (!propertiesHmap.containsKey(propertyId)) {
                // Property not set so cant do comparison
                matches = false;
                break;
            } else if (!propertiesHmap.get(propertyId).equals(pairs.getValue())) {
                // Property value does not match
                matches = false;
                break;
            } else {
                // property found and value equals, check next pair
                matches = true;
            }
        }
        return matches;
    }

    /**
     * Attempt to find a rule set matching the regex set provided
     *
     * @param ruleArrList
     * @param userAgent
     * @param regexesArr
     */
    private ArrayList findRulesByRegex(ArrayList ruleArrList, String userAgent, ArrayList regexesArr) {

        ArrayList ruleSet = null;
        HashMap ruleHmap;

        // Ignores property matchers. Stops at the first group with a matching search regex, and
        // returns null if none match.
        for (short i = 0; i < ruleArrList.size() && ruleSet == null; i++) {
            ruleHmap = (HashMap)ruleArrList.get(i);
            ruleSet = findRulesToRunByRegex(userAgent, (ArrayList)ruleHmap.get(RULE_SET),
                    ((Integer)ruleHmap.get(RULE_SET_COUNT)).intValue(), regexesArr, SEARCH_REGEX_ID);
        }

        return ruleSet;
    }

    /**
     * Returns the rules of the first rule set whose regex of the given type matches the user agent
     *
     * @param userAgent
     * @param ruleSet
     * @param ruleSetCount
     * @param regexesArr
     * @param regexTypeName
     */
    private ArrayList findRulesToRunByRegex(String userAgent, ArrayList ruleSet, int ruleSetCount, ArrayList regexesArr,
            String regexTypeName) {

        Matcher match;
        HashMap braHmap;
        ArrayList ruleSetArr = null; // the rule set to return
        short ruleSetNum; // set index for loop

        // Sets without a regex of this type are skipped. ruleSetCount must not exceed the list
        // size.
        for (ruleSetNum = 0; ruleSetNum < ruleSetCount; ruleSetNum++) {
            braHmap = (HashMap)ruleSet.get(ruleSetNum);
            Integer refineIntd = (Integer)braHmap.get(regexTypeName);

            if (refineIntd != null) {
                match = ((Pattern)regexesArr.get(refineIntd)).matcher(userAgent);

                if (match.find()) {
                    // The matched rule is selected for further processing
                    ruleSetArr = (ArrayList)braHmap.get(RULE_ARR);
                    break;
                }
            }
        }

        return ruleSetArr;
    }
}

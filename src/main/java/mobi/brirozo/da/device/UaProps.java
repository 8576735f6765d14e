package mobi.brirozo.da.device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.brirozo.da.Properties;

/**
 * This class implements processing logic of UA rules to add detail about device capabilities to the
 * {@link Properties}, ({@link Tree} configuration).
 */
class UaProps extends PostWalkRules {

    /**
     * Parent element
     */
    protected static final String UA_RULES = "uar";

    /* Child elements */
    private static final String SKIP_IDS     = "sk";
    private static final String REGEXES      = "reg";

    /* Nested children */
    private static final String DEFAULT_REGEX_SET = "d";
    private static final String REFINE_REGEX_ID = "f";
    private static final String SEARCH_REGEX_ID = "s";
    private static final String RULE_REGEX_ID = "r";
    private static final String REGEX_MATCH_POS = "m";

    /*
     * Private members
     */
    private List<Integer> skipList;
    private List<Pattern> regexIndexList;
    private Map<String, Object> allRegs;

    /**
     * Construct the instance using the provided {@link Tree} configuration data.
     * 
     * @param tree - configuration containing the UA rules uar element.
     */
    @SuppressWarnings("unchecked")
    public UaProps(Tree tree) {
        super(tree, tree.detectionData.uaRules);

        skipList = (List<Integer>) tree.detectionData.uaRules.get(SKIP_IDS);
        allRegs = (Map<String, Object>) tree.detectionData.uaRules.get(REGEXES);
        initProcessRegexes();
        // Cleared only after the super constructor and both field reads above, since all three
        // read the uar map; from here on the rules live in this instance.
        tree.detectionData.uaRules = null;
    }

    /**
     * Compiles the required list of regular expression patterns.
     * 
     */
    @SuppressWarnings("unchecked")
    private void initProcessRegexes() {
        List<String> defaultReg = (List<String>) allRegs.get(DEFAULT_REGEX_SET);
        // Inserts any API supplied regular expressions, provided using the key '2',
        // into the default regular expressions at their given indices.
        if (allRegs.containsKey("2")) {
            Map<Integer, String> apiReg = new TreeMap<Integer, String>();
            for (Entry<String, String> entry : ((Map<String, String>) allRegs.get("2")).entrySet()) {
                apiReg.put(Integer.parseInt(entry.getKey()), entry.getValue());
            }
            for (Entry<Integer, String> entry : apiReg.entrySet()) {
                // Inserting shifts every later default regex up one, so regex ids used by the
                // rules refer to positions after insertion. For example, defaults [a, b, c] with
                // API entry {1: x} give [a, x, b, c]: id 1 is x and b moves to 2. Inserted by
                // ascending index, each regex ends up at its key. An index above the current size
                // throws IndexOutOfBoundsException.
                defaultReg.add(entry.getKey(), entry.getValue());
            }
        }

        // Compile the regular expressions and add them to the regexIndexList.
        short numReg = (short) defaultReg.size();
        // The short casts limit this to 32767 patterns.
        regexIndexList = new ArrayList<Pattern>(numReg);
        for (short i = 0; i < numReg; i++) {
            // Compiled once here, so every lookup by regex id reuses the same Pattern.
            Pattern patt = Pattern.compile(defaultReg.get(i));
            regexIndexList.add(patt);
        }
    }

    /**
     * Applies the applicable UA rules to the provided properties, unless the rules should be skipped.
     * 
     * @param userAgent - the original User Agent string.
     * @param props2Vals - Matcher property ID key, with Tree property value ID value.
     * @param treeProperties - continuing to add resolved properties.
     */
    protected void putProperties(String userAgent, Map<Integer, Integer> props2Vals,
            Properties treeProperties) {
        // Checked first so that no regex is run against the UA for devices that need no UA rules.
        if (skipUaRules(props2Vals)) {
            return;
        }
        List<Map<String, Object>> rulesToRun = getUaPropertyRules(userAgent, props2Vals);
        if (rulesToRun != null) {
            extractProperties(rulesToRun, userAgent, treeProperties);
        }
    }

    /**
     * Returns true if any of the UA Rules should be skipped. Each Rule item includes a list of properties IDs which if
     * resolved already identify the User Agent data as a known device, and thus UA specific rules can be omitted.
     * 
     * @param props2Vals - Matcher property ID key, with Tree property value ID value.
     * @return true if rules will be skipped.
     */
    private boolean skipUaRules(Map<Integer, Integer> props2Vals) {
        int size = skipList.size();
        for (short i = 0; i < size; i++) {
            // A single skip property resolving to a true value suppresses all UA rules.
            Integer property = props2Vals.get(skipList.get(i));
            if (property != null) {
                Object propVal = tree.detectionData.getPropertyValueByIndex(property);
                if ((propVal != null) && PropertyPool.getAsBoolean(propVal)) {
                    return true; // Rules not needed, known device no UA rules required.
                }
            }
        }
        return false;
    }

    /**
     * Find and return all the UA Rules List elements applicable for the provided User Agent string and the properties
     * resolved by super classes.
     * 
     * @param userAgent - the original User Agent string provided to top level Matcher.
     * @param props2Vals - Matcher property ID key, with Tree property value ID value.
     * @return The list of applicable UA Rules to apply.
     */
    private List<Map<String, Object>> getUaPropertyRules(String userAgent,
            Map<Integer, Integer> props2Vals) {
        // This is always a fresh list, never null, so adding the regex results below does not
        // change the group data.
        List<Map<String, Object>> rulesToRun = findRulesByProperties(userAgent, props2Vals);

        List<Map<String, Object>> tempRules = findRulesByRegex(userAgent);
        if (tempRules != null) {
            // Rules found by property and by regex are concatenated unfiltered, so the same rule
            // may be applied twice.
            rulesToRun.addAll(tempRules); // Could include duplicates at this point.
        }
        return rulesToRun;
    }

    /**
     * Finds and returns UA rules that match the provided properties. If an item in the ruleGroups has a 'p' child entry,
     * it includes details of the properties and values the provided parameter must hold for the rule to be
     * <em>matched</em>. Once the rule matches the list of Rule IDs ('r') for the item are added to the rules to run.
     * <p>
     * For rule to run against this matcher could refine the regular expression before running it.
     * <p>
     * Thus Each Rule entry could include more than one match, so we check each until the first one matches or none do.
     * 
     * @param userAgent - the original User Agent string, required if refinement required for rules by properties.
     * @param props2Vals - Matcher property ID key, with Tree property value ID value.
     * @return list of rules to run.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> findRulesByProperties(String userAgent,
            Map<Integer, Integer> props2Vals) {
        List<Map<String, Object>> rulesToReturn = new ArrayList<Map<String, Object>>();

        int size = ruleGroups.size();
        for (short i = 0; i < size; i++) {
            Map<String, Object> group = ruleGroups.get(i);
            Map<String, Integer> propList = (Map<String, Integer>) group.get("p");
            if (propList != null) {
                boolean propMatch = checkPropertiesMatch(propList, props2Vals);
                if (propMatch) {
                    // Properties match add rules to run subject to any refinement required using the UA.
                    List<Object> ruleSet = (List<Object>) group.get("t");
                    // "tc" is the count stored by initRuleSets. With more than one set, the UA
                    // chooses among them by each set's refine regex.
                    int ruleSetCount = (Integer) group.get("tc");
                    List<Map<String, Object>> rulesToRun = null;
                    if (ruleSetCount > 1) {
                        // Check if UA refines choice.
                        rulesToRun = findRulesToRunByRegex(userAgent, ruleSet, ruleSetCount, REFINE_REGEX_ID);
                    } else {
                        // Only one item so no UA check.
                        Map<String, Object> rulesSet = (Map<String, Object>) ruleSet.get(0);
                        rulesToRun = (List<Map<String, Object>>) rulesSet.get("r");
                    }

                    if (rulesToRun != null) {
                        rulesToReturn.addAll(rulesToRun);
                    }
                }
            }
        }

        return rulesToReturn;
    }

    /**
     * Check whether the specified rule's properties list matches the provided properties.
     * 
     * @param propList - rule List item properties.
     * @param props2Vals - Matcher properties.
     * @return true if the rule has properties and all of them are matched by the supplied properties.
     */
    private static boolean checkPropertiesMatch(Map<String, Integer> propList, Map<Integer, Integer> props2Vals) {
        boolean propMatch = false;
        // Every listed property must be resolved with exactly the expected value id. The first
        // miss ends the loop, and an empty list never matches.
        for (Entry<String, Integer> entry : propList.entrySet()) {
            String propIndexStr = entry.getKey();
            Integer propIndex =
                    (propIndexStr == null) ? null : Integer.parseInt(propIndexStr);

            if (props2Vals.containsKey(propIndex)) {
                Integer treeValueId = props2Vals.get(propIndex);
                Integer expectedValueId = entry.getValue();
                if (treeValueId.equals(expectedValueId)) {
                    propMatch = true;
                } else {
                    propMatch = false;
                    break;
                }
            } else {
                propMatch = false;
                break;
            }
        }
        return propMatch;
    }

    /**
     * Find and return the list of rules to be executed.
     * 
     * @param userAgent - the original User Agent string.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> findRulesByRegex(String userAgent) {
        List<Map<String, Object>> rulesToRun = null;
        int size = ruleGroups.size();
        // Stops at the first group whose search regex matches, so at most one group contributes
        // rules by regex.
        for (short i = 0; (i < size) && (rulesToRun == null); i++) {
            Map<String, Object> group = ruleGroups.get(i);

            List<Object> ruleSet = (List<Object>) group.get("t");
            Integer ruleSetCount = (Integer) group.get("tc");

            rulesToRun = findRulesToRunByRegex(userAgent, ruleSet, ruleSetCount, SEARCH_REGEX_ID);
        }
        return rulesToRun;
    }

    /**
     * Examines the supplied item and returns the matching list of
     * rules to run for those that match the User Agent, using the
     * regular expression referenced by the provided regexName.
     * 
     * @param userAgent - the original User Agent string
     * @param ruleSet - Rule sets
     * @param ruleSetCount - count of rule sets
     * @param regExName - regex name
     * @return the match rule sets, or null if no matches.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> findRulesToRunByRegex(String userAgent,
            List<Object> ruleSet, int ruleSetCount, String regExName) {

        for (short i = 0; i < ruleSetCount; i++) {
            Map<String, Object> set = (Map<String, Object>) ruleSet.get(i);
            Integer pattId = (Integer) set.get(regExName);

            // Sets without a regex of the requested kind are never selected here.
            if (pattId != null) {
                Pattern patt = regexIndexList.get(pattId);
                Matcher matt = patt.matcher(userAgent);
                // find() rather than matches(), so the pattern may match anywhere in the UA. The
                // first set whose regex matches wins.
                if (matt.find()) {
                    return (List<Map<String, Object>>) set.get("r");
                }
            }
        }
        return null;
    }

    /**
     * Initialise the any Matcher property IDs required for accessing lookup data. For {@link UaProps}
     * each group item has a 'p' (properties matcher to values) child list.
     * 
     * @param group - the list entry to process and extract matcher Property IDs.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void initGetMatcherPropertyIds(Map<String, Object> group) {
        if (group.containsKey("p")) {
            Map<String, Integer> properties = (Map<String, Integer>) group.get("p");
            for (Entry<String, Integer> entry : properties.entrySet()) {
                Integer propId = Integer.parseInt(entry.getKey());
                // The contains check keeps each property id in the list once.
                if (!propMatcherIdsInUse.contains(propId)) {
                    propMatcherIdsInUse.add(propId);
                }
            }
        }
    }

    /**
     * Initialise the rule set and the rule set count.
     * 
     * @param group - the list entry to process.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List<Object> initRuleSets(Map<String, Object> group) {
        List<Object> sets = (List<Object>) group.get("t");
        // The count is written back into the group map, which the rule lookups read as "tc".
        group.put("tc", new Integer(sets.size())); // Add the count, so only done once.
        return sets;
    }

    /**
     * Adds the specified rules to the resulting Properties.
     * 
     * @param rulesToRun - the UA rules to run.
     * @param userAgent - the original User Agent string.
     * @param treeProperties - continuing to add resolved properties.
     */
    private void extractProperties(List<Map<String, Object>> rulesToRun, String userAgent,
            Properties treeProperties) {
        int size = rulesToRun.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> ruleDetails = rulesToRun.get(i);
            Integer rulePropId = (Integer) ruleDetails.get("p");

            DetectionData.PropertyNameType propNameType =
                    tree.detectionData.getPropertyNameTypeByIndex(rulePropId);

            // A rule either carries a fixed value id "v" or extracts the value from the UA with
            // regex "r", capture group "m".
            if (ruleDetails.containsKey("v")) {
                Integer valueIndex = (Integer) ruleDetails.get("v");
                treeProperties.put(propNameType.name,
                        tree.detectionData.propertyPool.getProperty(valueIndex, propNameType.type));
            } else {
                Integer ruleId = (Integer) ruleDetails.get(RULE_REGEX_ID);
                Pattern patt = regexIndexList.get(ruleId);
                Matcher matt = patt.matcher(userAgent);
                if (matt.find()) {
                    Integer matchPos = (Integer) ruleDetails.get(REGEX_MATCH_POS);
                    String matchRes = matt.group(matchPos);
                    // A group that did not take part in the match yields null. Null and empty
                    // captures set no property. A group number beyond the pattern's groups throws
                    // IndexOutOfBoundsException.
                    if ((matchRes != null) && (!matchRes.equals(""))) {
                        treeProperties.put(propNameType.name, tree.detectionData.propertyPool
                                .getPropertyByValue(matchRes, propNameType.type));
                    }
                }
            }
        }
    }
}

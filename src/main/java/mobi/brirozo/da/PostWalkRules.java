package mobi.brirozo.da;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class abstracts logic common to rules that need finding during post process of device detection results. This
 * class is used by the user agent properties and the client side properties
 */
abstract class PostWalkRules {
    // Common keys
    protected static final String RULE_GROUPS = "rg"; // tree branch holding the rule groups
    /**
     * Matchers and output rules both use key "p"; which one is meant depends on the nesting level.
     */
    protected static final String PROPERTY_MATCHER = "p";
    protected static final String PROPERTY = "p";
    protected static final String PROPERTY_VALUE = "v";
    protected static final String OPERATOR = "o";
    protected static final String RULE_ARR = "r";
    protected static final String RULE_PROP_IDS_IN_USE = "rpids"; // rule property ids arr
    protected static final String MATCHER_PROP_IDS_IN_USE = "mpids"; // property matcher id arr
    protected static final String RULE_SET = "t";
    protected static final String RULE_SET_COUNT = "tc";

    // Branch and property information
    protected HashMap tree; // The whole tree
    protected HashMap branch; // The branch that holds the rules
    protected HashMap propertyNameToId;
    protected HashMap propertyIdToType;

    // Branch specifc property ids
    private List propMatcherIdsInUse;
    private Set rulePropIdsInUse;

    /**
     * init calls the subclass overrides before their own constructors run, so those overrides must
     * not rely on subclass fields. The tree must hold branchName with an "rg" list.
     */
    public PostWalkRules(HashMap tree, String branchName) {
        this.tree = tree;
        this.branch = (HashMap)tree.get(branchName);

        propMatcherIdsInUse = new ArrayList();
        rulePropIdsInUse = new HashSet();
        init();
    }

    /**
     * Extract the property ids into unique lists for further processing
     */
    private void init() {
        propertyNameToId = (HashMap)tree.get("pn"); // name to id mapping
        propertyIdToType = (HashMap)tree.get("p"); // type chars responsible for the type of property

        ArrayList ruleGroups = (ArrayList)branch.get(RULE_GROUPS);

        HashMap ruleGroup;

        for (int i = 0; i < ruleGroups.size(); i++) {
            // Both subclasses append to and return the same list, so ids from all groups collect
            // in first-seen order without duplicates. initRuleSets may also change the group,
            // since UaProps stores a count there.
            ruleGroup = (HashMap)ruleGroups.get(i);

            // Find the property matcher ids in use and place in a unique list
            propMatcherIdsInUse = initGetMatcherPropertyIds(ruleGroup, propMatcherIdsInUse);

            // Find the rule property ids in use - these are property ids used in setting tree rules
            rulePropIdsInUse = initGetRulePropertyIds(initRuleSets(ruleGroup), rulePropIdsInUse);
        }
    }


    /**
     * Extract the properties that must exist in the result set in order to be eligible to run this rule
     *
     * @param rule
     * @param matcherPropertyIdsInUse
     */
    protected abstract List initGetMatcherPropertyIds(HashMap rule, List matcherPropertyIdsInUse);
    protected abstract List initRuleSets(HashMap rule);

    /**
     * Collect the output property ids that these rules could affect.
     *
     * @param ruleSets
     * @param rulePropertyIdsInUse
     * @return The set of rule property ids in use
     */
    private Set initGetRulePropertyIds(List ruleSets, Set rulePropertyIdsInUse) {
        ArrayList ruleArrList;
        HashMap oneLevelHmap;
        String propertyId;

        // Each rule set is a map whose "r" list holds output rules. Only their "p" ids are
        // collected, as strings.
        for (int i = 0; i < ruleSets.size(); i++) {
            // Get the rules for comparison
            oneLevelHmap = (HashMap)ruleSets.get(i);
            ruleArrList = (ArrayList)oneLevelHmap.get(RULE_ARR);

            // Get rule property ids in use
            for (int x = 0; x < ruleArrList.size(); x++) {
                oneLevelHmap = (HashMap)ruleArrList.get(x);
                propertyId = oneLevelHmap.get("p").toString(); // property id

                if (!rulePropertyIdsInUse.contains(propertyId)) {
                    rulePropertyIdsInUse.add(propertyId);
                }
            }
        }
        return rulePropertyIdsInUse;
    }


    /**
     * Array used to check whether rules placed to extract a specific property
     *
     * @param propertyId
     * @return true - it does
     *         false - it doesnt
     */
    protected boolean propIsOutput(String propertyId) {
        // True only when some rule in this branch writes the property. The id must be in its
        // string form.
        boolean propertyFound = false;

        if (rulePropIdsInUse != null) {
            if (rulePropIdsInUse.contains(propertyId)) {
                propertyFound = true;
            }
        }
        return propertyFound;
    }


    /**
     * Return array of property ids that must be present in found properties in order to run rules
     *
     * @return Unique property ids of properties that must exist to be checked in branch
     */
    protected List getRequiredProperties() {
        // Returns the internal list itself, so callers must not change it.
        return propMatcherIdsInUse;
    }

}

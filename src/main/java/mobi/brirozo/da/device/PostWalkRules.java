/*
 * Base for rule groups run after the tree walk. The constructor takes the "rg" list from a data
 * branch. For each group in turn, it has the subclass read that group's matcher property ids and
 * return its rule sets, then records each property id those sets' rules output. Because init runs
 * inside this constructor, subclass overrides execute before the subclass's own field initialisers
 * and constructor body.
 */
package mobi.brirozo.da.device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Common logic for the rule groups applied after the tree walk.
 */
abstract class PostWalkRules {
    
    private static final String RULE_GROUPS =
            ("rg");
    
    /**
     * Both constants read the same "p" key, once in a matcher and once in a rule.
     */
    protected static final String PROPERTY_MATCHER =
            ("p");
    protected static final String PROPERTY =
            ("p");
    protected static final String PROPERTY_VALUE =
            ("v");
    protected static final String OPERATOR =
            ("o");
    protected static final String RULE_ARR =
            ("r");
    protected static final String RULE_SET =
            ("t");
    protected static final String RULE_SET_COUNT =
            ("tc");
    

    /**
     * Property ids output by any rule, each listed once; propIsOutput searches it linearly.
     */
    private List<Integer> rulePropIdsInUse =
            new ArrayList<Integer>();
    protected List<Integer> propMatcherIdsInUse =
            new ArrayList<Integer>();
    protected List<Map<String, Object>> ruleGroups;
    protected Tree tree;
    
    
    @SuppressWarnings("unchecked")
    public PostWalkRules(Tree tree, Map<String, Object> branch) {
        this.tree = tree;
        // The branch must hold an "rg" list; without one ruleGroups is null and init fails on
        // size().
        ruleGroups = (List<Map<String, Object>>) 
                branch.get(RULE_GROUPS);
        init();
    }
    
    private void init() {
        int size = ruleGroups.size();
        
        Map<String, Object> group;
        List<Object> sets;
        
        for (int i = 0; i < size; i++) {
            group = ruleGroups.get(i);
            
            initGetMatcherPropertyIds(group);
            sets = initRuleSets(group);
            initGetRulePropertyIds(sets);
        }
    }
    
    @SuppressWarnings("unchecked")
    private void initGetRulePropertyIds(List<Object> sets) {
        int setsSize = sets.size();
        Map<String, Object> items;
        List<Map<String, Integer>> rules;
        int size;
        
        Map<String, Integer> ruleDetails;
        Integer propId;
        
        for (int i = 0; i < setsSize; i++) {
            items = (Map<String, Object>) sets.get(i);
            rules = 
                    (List<Map<String, Integer>>) items.get(RULE_ARR);
            
            size = rules.size();
            
            for (int k = 0; k < size; k++) {
                ruleDetails = rules.get(k);
                propId = ruleDetails.get(PROPERTY);
                if (!rulePropIdsInUse.contains(propId)) {
                    rulePropIdsInUse.add(propId);
                }
            }
        }
    }
    
    protected boolean propIsOutput(Integer propertyId) {
        return rulePropIdsInUse != null 
                && rulePropIdsInUse.contains(propertyId);
    }
    
    /**
     * Subclasses record one group's matcher ids here and return that group's rule sets, each a map
     * whose "r" list holds the rules.
     */
    protected abstract void initGetMatcherPropertyIds(Map<String, Object> group);
    protected abstract List<Object> initRuleSets(Map<String, Object> group);
}

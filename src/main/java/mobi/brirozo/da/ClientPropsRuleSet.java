/*
 * Holds what the first matching client-props branch rule yields: an optional override user agent
 * and its list of property-setting rules.
 */
package mobi.brirozo.da;

import java.util.ArrayList;

class ClientPropsRuleSet {
    /**
     * Null when the branch has no "ua" entry, which makes getProperties skip the user-agent merge.
     */
    private String userAgent;
    private ArrayList ruleSet;

    ClientPropsRuleSet(String userAgent, ArrayList ruleSet) {
        this.userAgent = userAgent;
        this.ruleSet = ruleSet;
    }

    /**
     * @return the userAgent
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * @return the ruleSet
     */
    public ArrayList getRuleSet() {
        return ruleSet;
    }
}

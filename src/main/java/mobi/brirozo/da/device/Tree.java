/*
 * Finds device properties by walking a character tree from DetectionData over a user-agent and
 * merging the properties stored at each node it passes. It then optionally applies UA rules and
 * client-side rules to the result. Nodes can delete regex matches from the unwalked text or
 * restart the walk from a stored prefix. props2Vals, filled alongside the Properties, maps
 * property ids to value ids and is handed to UaProps.
 */
package mobi.brirozo.da.device;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.brirozo.da.DataType;
import mobi.brirozo.da.Properties;
import mobi.brirozo.da.Property;
import mobi.brirozo.da.exception.ClientPropertiesException;
import mobi.brirozo.da.exception.JsonException;

class Tree {
    
    // Initial sizing for property maps.
    protected static final short PROPERTIES_INITIAL_CAPACITY = 260;
    protected static final float PROPERTIES_LOAD_FACTOR = 0.75f;
    
    private static final String PROPERTY_DEVICE_ID = 
            ("id");
    private static final String XMSG_CLIENT_PROPERTIES_NOT_SUPPORTED = 
            "JSON data does not support client properties.";
    
    protected DetectionData detectionData;
    private Config config;

    
    /** Each node stores details of added properties since last parent node **/
    protected static class Node {
        
        /**
         * Children sit in an array indexed by byte value minus this offset.
         */
        private byte offset;
        private Node[] children = null;
        private int[] regexIndexes = null;
        private Integer resetWalkIndex = null;
        private Properties properties = null;
        private Map<Integer, Integer> propertiesIndex = null;

        public void setProperties(Properties properties, Map<Integer, Integer> propertiesIndex) {
            this.properties = properties;
            this.propertiesIndex = propertiesIndex;
        }
        
        public void setRegexIndexes(int[] regexIndexes) {
            this.regexIndexes = regexIndexes;
        }

        /**
         * Copies this node's properties over those collected so far, so a deeper node overrides an
         * earlier value of the same name; a node with none adds nothing.
         */
        public void extendPropertiesTo(Properties properties, Map<Integer, Integer> propertiesIndex) {
            if(this.properties != null) {
                properties.putAll(this.properties);
                propertiesIndex.putAll(this.propertiesIndex);
            }
        }

        public int[] getRegexIndexes() {
            return this.regexIndexes;
        }

        public void setResetWalk(int resetWalkIndex) {
            this.resetWalkIndex = resetWalkIndex;
        }

        /**
         * Unboxes the index, so callers must check containsResetWalk first.
         */
        public int getResetWalkIndex() {
            return this.resetWalkIndex;
        }

        public void addChildren(Node[] children, byte offset) {
            this.children = children;
            this.offset = offset;
        }

        /**
         * Example: offset 32 and match 'A' (65) give index 33. A byte below the offset or past the
         * array end yields null. Callers must check containsChildren first.
         */
        public Node getChild(byte match) {
            final int i = match - offset;
            return match >= offset && i < children.length ?
                     children[i]
                    : null;
        }

        public boolean containsChildren() {
            return children != null;
        }

        public boolean containsResetWalk() {
            return resetWalkIndex != null;
        }

        public boolean containsRegexes() {
            return regexIndexes != null;
        }
    }
    
    private UaProps uaProps = null;
    private ClientProps clientProps = null;
    
    public Tree(DetectionData detectionData, Config config) throws JsonException {
        this.config = config;
        this.detectionData = detectionData;

        // uaProps is created whenever the data has UA rules; the walk checks the config on every
        // call, so a later setConfig can turn them on.
        if(detectionData.uaRules != null) {
            uaProps = new UaProps(this);
        }
        if(detectionData.cpRules != null) {
            // Left null when the data has no client-side rules; putProperties then rejects any
            // non-empty client-side string.
            clientProps = new ClientProps(this);
        }
    }
    
    public void setConfig(Config config) {
        this.config = config;
    }
    
    public void putProperties(String userAgent, String clientside,
            Properties properties) throws ClientPropertiesException {

        putProperties(userAgent, null, clientside, properties);
    }

    public void putProperties(String userAgent, List<String> stockUserAgents,
            String clientside, Properties properties) throws ClientPropertiesException {
        // Tree walk, followed by the user-agent rules when enabled.
        putTreeWalkProperties(userAgent, stockUserAgents, properties);
        // If there is a client-side properties string, apply the
        // client properties rules to it.
        if (clientside != null && !clientside.equals("")) {
            if(clientProps == null) {
                throw new ClientPropertiesException(
                        XMSG_CLIENT_PROPERTIES_NOT_SUPPORTED);
            }
            clientProps.putProperties(clientside, properties);
        }
    }

    public void putTreeWalkProperties(String userAgent,
            List<String> stockUserAgents, Properties properties) {
        
        Map<Integer, Integer> props2Vals = 
                new HashMap<Integer, Integer>
                    (PROPERTIES_INITIAL_CAPACITY, PROPERTIES_LOAD_FACTOR);
            
        // Stock user-agents are walked in turn into the same maps, which are not cleared between
        // attempts. The loop ends once the maps hold an id, and an empty list walks nothing.
        if(stockUserAgents != null) {
            int s = stockUserAgents.size();
            
            for(int i = 0; i < s; i++) {
                seekProperties(stockUserAgents.get(i), properties, props2Vals);
                // We just need one match
                if(properties.get(PROPERTY_DEVICE_ID) != null) {
                    break;
                }
            }
        } else {
            seekProperties(userAgent, properties, props2Vals);
        }
        
        // UA rules always get the userAgent argument, not the stock value that matched.
        if(config.getIncludeUaProps() && uaProps != null) {
            uaProps.putProperties(userAgent, props2Vals, properties);
        }
    }

    /**
     * Walks from the root one character at a time, merging each node's properties and following
     * the child for the current character. It stops when the string ends, no child matches, or a
     * node has no children.
     */
    private void seekProperties(String userAgent, Properties properties,
            Map<Integer, Integer> props2Vals) {

        Node node = detectionData.treeRoot;
        int len = userAgent.length();
        int pos = 0;

        while (true) {
            // A reset clears everything gathered and walks the stored prefix joined to the
            // unwalked rest. Example: prefix "P" at pos 3 of "abcdef" walks "Pdef".
            if (node.containsResetWalk()) {
                props2Vals.clear();
                properties.clear();
                seekProperties(detectionData.getResetWalkByIndex(node.getResetWalkIndex())
                        + userAgent.substring(pos), properties, props2Vals);
                return;
            } else {
                node.extendPropertiesTo(properties, props2Vals);
                if (!node.containsChildren()) {
                    break;
                }
            }

            // Regex rules rewrite only the text from pos on, so the length is read again after
            // they shorten it.
            if (node.containsRegexes()) {
                userAgent = applyRegexRules(userAgent, node.getRegexIndexes(),
                        pos);
                len = userAgent.length();
            }
            if (len <= pos
                    || (node = node.getChild((byte) userAgent.charAt(pos))) == null) {
                break;
            }
            pos++;
        }
        // pos counts characters of the walked string after regex deletions, so that string is split.
        if (config.getIncludeMatchInfo()) {
            // Example: walking "abcd" and stopping with pos 2 gives _matched "ab" and _unmatched
            // "cd".
            properties.put(
                    "_matched",
                    new Property(userAgent.substring(0, pos),
                            DataType.STRING));
            properties.put(
                    "_unmatched",
                    new Property(userAgent.substring(pos),
                            DataType.STRING));
        }
    }

    /**
     * Applies each pattern to the previous pattern's result, deleting every match from pos to the
     * end. Text before pos is copied unchanged, and a null pattern is skipped. Example: "abXcX" at
     * pos 2 with pattern X gives "abc".
     */
    private String applyRegexRules(String userAgent, int[] regexIndexes,
            int pos) {

        StringBuffer sb = new StringBuffer();
        int l =regexIndexes.length;

        for (int i = 0; i < l; i++) {
            Pattern pattern = detectionData
                    .getRegexByIndex(regexIndexes[i]);

            if (pattern != null) {
                Matcher matcher = pattern.matcher(userAgent).region(pos,
                        userAgent.length());
                sb.setLength(0);

                while (matcher.find()) {
                    matcher.appendReplacement(sb, "");
                }
                matcher.appendTail(sb);
                userAgent = sb.toString();
            }
        }

        return userAgent;
    }

}

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import mobi.brirozo.da.Api;

/**
 * Loads a detection data file and prints its generation date and revision, then the typed
 * properties for a user agent, with the client side properties of an optional cookie header.
 *
 * <pre>java -cp target/classes example/Detect.java &lt;data file&gt; "&lt;user agent&gt;" ["&lt;cookies&gt;"]</pre>
 */
public class Detect {
    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        HashMap tree = Api.getTreeFromFile(args[0]);
        System.out.println("Data generated " + Api.getTreeGeneration(tree) + " UTC, revision "
                + Api.getTreeRevision(tree));

        HashMap properties = Api.getPropertiesAsTyped(tree, args[1], args.length > 2 ? args[2] : null);
        for (Object entry : new TreeMap(properties).entrySet()) {
            System.out.println(((Map.Entry) entry).getKey() + " = " + ((Map.Entry) entry).getValue());
        }
    }
}

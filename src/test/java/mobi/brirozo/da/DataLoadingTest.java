/*
 * Checks how detection data is loaded (from a file path with a cache, from a string, or from the
 * class path) and what the loaded tree reports: properties, generation, revisions and typed names.
 * sample() reads SAMPLE as UTF-8 and is shared with the other test classes, which edit its text
 * with replace() to build variant data. JsonException codes are checked by number: 100 for bad
 * data and 200 for an unsupported Ver. One test rebuilds the sample with its sections in several
 * orders and checks that parsing does not depend on that order.
 */
package mobi.brirozo.da;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.Test;

import mobi.brirozo.da.device.DeviceApi;
import mobi.brirozo.da.exception.DataFileException;
import mobi.brirozo.da.exception.JsonException;

public class DataLoadingTest {
    /**
     * The path is relative to the working directory, so these tests run from the project root.
     */
    static final String SAMPLE = "src/main/resources/sample-data.json";
    static final String GALAXY = "Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/80.0.3987.99 Mobile Safari/537.36";
    static final String PIXEL = "Mozilla/5.0 (Linux; Android 9; Pixel 3) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/79.0.3945.136 Mobile Safari/537.36";

    /**
     * The file is read again on each call, so each caller can edit its own copy.
     */
    static String sample() throws Exception {
        return new String(Files.readAllBytes(Paths.get(SAMPLE)), "UTF-8");
    }

    @Test
    public void fileLoadsAndIsCachedUntilReload() throws Exception {
        // The true argument builds a new tree, as the later assertNotSame shows, while the
        // one-argument call returns the tree loaded last.
        HashMap tree = Api.getTreeFromFile(SAMPLE, true);
        assertEquals("Galaxy S10", Api.getProperties(tree, GALAXY).get("model"));
        assertSame(tree, Api.getTreeFromFile(SAMPLE));
        HashMap reloaded = Api.getTreeFromFile(SAMPLE, true);
        assertNotSame(tree, reloaded);
        // The (false, true) form also returns the most recently loaded tree.
        assertSame(reloaded, Api.getTreeFromFile(SAMPLE, false, true));
    }

    @Test
    public void missingFileNamesThePath() throws Exception {
        // The exception message must contain the path that was asked for.
        assertTrue(assertThrows(FileNotFoundException.class, () -> Api.getTreeFromFile("no/such/data.json", true))
                .getMessage().contains("no/such/data.json"));
    }

    @Test
    public void stringLoadsAndBadDataHasItsCode() throws Exception {
        assertEquals("Android", Api.getProperties(Api.getTreeFromString(sample()), PIXEL).get("osName"));
        // A lone "sx" property list and text that is not JSON both fail with BAD_DATA; changing
        // Ver from 0.7 to 0.6 fails with JSON_VERSION.
        assertCode(100, "{\"p\":[\"sx\"]}");
        assertCode(100, "not json");
        assertCode(200, sample().replace("\"Ver\":\"0.7\"", "\"Ver\":\"0.6\""));
    }

    /**
     * Parses data, expects a JsonException and compares its code.
     */
    private static void assertCode(int code, String data) {
        assertEquals(code, assertThrows(JsonException.class, () -> Api.getTreeFromString(data)).getCode());
    }

    @Test
    public void classPathLoadsAndAMissingResourceFails() throws Exception {
        DeviceApi api = new DeviceApi();
        // The resource name is looked up on the class path, not as a file path like SAMPLE.
        api.loadDataFromClassPath("sample-data.json");
        assertEquals("1001", api.getProperties(GALAXY).get("id").asString());
        // A missing resource fails with DataFileException, and its message names the resource.
        assertTrue(assertThrows(DataFileException.class, () -> api.loadDataFromClassPath("missing.json"))
                .getMessage().contains("missing.json"));
    }

    /**
     * Headers first, with a key before "sl" and a nested object after it; the tree before its
     * names and values, before rules that hold "p" and "v" keys, or before the names that come
     * before the values; the regex object with its "2" list followed by another holding "{2})".
     */
    @Test
    public void sectionsInAnotherOrderGiveTheSameProperties() throws Exception {
        String sample = sample();
        Map<String, String> sections = new LinkedHashMap<>();
        // Splits the body between the outer braces at each ",\n" that comes before a listed
        // top-level key; "$" is not listed, so it stays as the leading piece.
        for (String section : sample.substring(1, sample.lastIndexOf('}'))
                .split(",\n(?=\"(p|v|t|r|g|h|uar|cpr)\":)")) {
            // Keys each piece by the text inside its first quotes, e.g. "\"uar\":{..." has its
            // colon at index 5 and gives substring(1, 4) = uar.
            sections.put(section.substring(1, section.indexOf(':') - 1), section);
        }
        // replace() changes every "\"]}" in the regex section, adding a "3" list that holds
        // (x{2}), so the braces sit inside a string value.
        sections.put("r", sections.get("r").replace("\"]}", "\"],\"3\":[\"(x{2})\"]}"));
        // The headers get an "x" list before "sl", and an object "o" wherever "]}" closes a list.
        sections.put("h", sections.get("h").replace("{\"sl\"", "{\"x\":[\"a\"],\"sl\"")
                .replace("]}", "],\"o\":{\"k\":1}}"));
        // The unshuffled sample is parsed as the reference tree.
        HashMap tree = Api.getTreeFromString(sample);
        for (String order : new String[] {"h,t,v,p,g,cpr,uar,$,r", "$,t,uar,cpr,v,p,r,g,h", "$,t,p,v,r,g,h,uar,cpr"}) {
            // Each order names the section keys; the sections are joined with commas inside
            // braces.
            StringJoiner data = new StringJoiner(",", "{", "}");
            for (String key : order.split(",")) {
                data.add(sections.get(key));
            }
            HashMap other = Api.getTreeFromString(data.toString());
            for (String ua : new String[] {GALAXY, PIXEL, "SAMSUNG-SM-G973F/1.0", "curl/7.68.0"}) {
                // The order is the assertion message, so a failure names the layout that broke.
                assertEquals(order, Api.getProperties(tree, ua), Api.getProperties(other, ua));
            }
            // A client-side lookup is compared too, since it reads the cpr section.
            assertEquals(order, Api.getProperties(tree, PIXEL, "DAPROPS=bjs.webGl:0"),
                    Api.getProperties(other, PIXEL, "DAPROPS=bjs.webGl:0"));
        }
    }

    @Test
    public void headersWithoutStockListKeepTheDefaults() throws Exception {
        // The lazy .*? replaces the h object, up to its first closing brace, with {}; the
        // DeviceApi is read from the tree's "api" entry.
        DeviceApi api = (DeviceApi) Api.getTreeFromString(sample().replaceFirst("\"h\":\\{.*?}", "\"h\":{}")).get("api");
        // The X-OperaMini-Phone-UA header is still used for detection when the data lists no
        // headers.
        assertEquals("Galaxy S10", api.getProperties(Map.of("X-OperaMini-Phone-UA", "SAMSUNG-SM-G973F/1.0"))
                .get("model").asString());
    }

    @Test
    public void stringValuesDecodeEscapesAndKeepUnicode() throws Exception {
        HashMap galaxy = Api.getProperties(Api.getTreeFromString(sample().replace("Galaxy S10", "Gal\\u00e1xy\\tS10")
                .replace("\"Samsung\"", "\"Sam\\\"s\\/ung \\\\ Éü€\"")), GALAXY);
        assertEquals("Galáxy\tS10", galaxy.get("model"));
        assertEquals("Sam\"s/ung \\ Éü€", galaxy.get("vendor"));
    }

    @Test
    public void emptyRegexListOnANodeRunsNoRegex() throws Exception {
        // A minimal tree: one string property model, an empty "r" list on the root node, literal
        // child keys, and one regex.
        HashMap tree = Api.getTreeFromString("{\"$\":{\"Ver\":\"0.7\"},\"p\":[\"smodel\"],\"v\":[\"iPhone\"],"
                + "\"t\":{\"r\":[],\"c\":{\"Mozilla/5.0 (\":{\"c\":{\"iPhone\":{\"d\":{\"0\":0}}}}}},"
                + "\"r\":{\"2\":[\"^Mozilla/5\\\\.0 \\\\(\"]}}");
        assertEquals("iPhone", Api.getProperties(tree, "Mozilla/5.0 (iPhone; CPU iPhone OS 13_3)").get("model"));
    }

    @Test
    public void apiRegexesLandAtTheirIndexes() throws Exception {
        // Pads the Opera Mini regex list with four entries, adds a regex under key "10" and points
        // a rule at index 10.
        HashMap tree = Api.getTreeFromString(sample()
                .replace("\"Opera Mini/([0-9.]+)\"]", "\"Opera Mini/([0-9.]+)\",\"a\",\"b\",\"c\",\"d\"]")
                .replace("\"Android ([0-9.]+)\"}", "\"Android ([0-9.]+)\",\"10\":\"Yb/([0-9.]+)\"}")
                .replace("{\"p\":8,\"r\":5,\"m\":1}", "{\"p\":8,\"r\":10,\"m\":1}"));
        // The existing Android regex still gives 9, and the added regex captures 2.0 from
        // "Yb/2.0".
        assertEquals("9", Api.getProperties(tree, PIXEL).get("osVersion"));
        assertEquals("2.0", Api.getProperties(tree, DetectionTest.OPERA_MINI + " Yb/2.0").get("browserVersion"));
    }

    @Test
    public void generationAndRevisions() throws Exception {
        HashMap tree = Api.getTreeFromString(sample());
        // The generation comes back both as formatted text and as a numeric timestamp; the tree
        // revision is read from the data.
        assertEquals("2023-11-14 22:13:20", Api.getTreeGeneration(tree));
        assertEquals(1700000000, Api.getTreeGenerationAsTimestamp(tree));
        assertEquals(1234, Api.getTreeRevision(tree));
        assertEquals(0, Api.getApiRevision());
    }

    @Test
    public void propertyNamesWithTheirTypes() throws Exception {
        HashMap tree = Api.getTreeFromString(sample());
        HashMap types = Api.listProperties(tree);
        // The sample has 11 property names, each mapped to a lowercase type word.
        assertEquals(11, types.size());
        assertEquals("integer", types.get("id"));
        assertEquals("boolean", types.get("js.webGl"));
        assertEquals("string", types.get("model"));
        boolean found = false;
        // DeviceApi exposes the same names with DataType ids.
        for (PropertyName name : ((DeviceApi) tree.get("api")).getPropertyNames()) {
            found |= name.getName().equals("displayWidth") && name.getDataTypeId() == DataType.INTEGER;
        }
        assertTrue(found);
    }
}

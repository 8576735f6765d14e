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

import org.junit.Test;

import mobi.brirozo.da.device.DeviceApi;
import mobi.brirozo.da.exception.DataFileException;
import mobi.brirozo.da.exception.JsonException;

public class DataLoadingTest {
    static final String SAMPLE = "001_da/src/main/resources/sample-data.json";
    static final String GALAXY = "Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/80.0.3987.99 Mobile Safari/537.36";
    static final String PIXEL = "Mozilla/5.0 (Linux; Android 9; Pixel 3) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/79.0.3945.136 Mobile Safari/537.36";

    static String sample() throws Exception {
        return new String(Files.readAllBytes(Paths.get(SAMPLE)), "UTF-8");
    }

    @Test
    public void fileLoadsAndIsCachedUntilReload() throws Exception {
        HashMap tree = Api.getTreeFromFile(SAMPLE, true);
        assertEquals("Galaxy S10", Api.getProperties(tree, GALAXY).get("model"));
        assertSame(tree, Api.getTreeFromFile(SAMPLE));
        HashMap reloaded = Api.getTreeFromFile(SAMPLE, true);
        assertNotSame(tree, reloaded);
        assertSame(reloaded, Api.getTreeFromFile(SAMPLE, false, true));
    }

    @Test
    public void missingFileNamesThePath() throws Exception {
        assertTrue(assertThrows(FileNotFoundException.class, () -> Api.getTreeFromFile("no/such/data.json", true))
                .getMessage().contains("no/such/data.json"));
    }

    @Test
    public void stringLoadsAndBadDataHasItsCode() throws Exception {
        assertEquals("Android", Api.getProperties(Api.getTreeFromString(sample()), PIXEL).get("osName"));
        assertCode(100, "{\"p\":[\"sx\"]}");
        assertCode(100, "not json");
        assertCode(200, sample().replace("\"Ver\":\"0.7\"", "\"Ver\":\"0.6\""));
    }

    private static void assertCode(int code, String data) {
        assertEquals(code, assertThrows(JsonException.class, () -> Api.getTreeFromString(data)).getCode());
    }

    @Test
    public void classPathLoadsAndAMissingResourceFails() throws Exception {
        DeviceApi api = new DeviceApi();
        api.loadDataFromClassPath("sample-data.json");
        assertEquals("1001", api.getProperties(GALAXY).get("id").asString());
        assertTrue(assertThrows(DataFileException.class, () -> api.loadDataFromClassPath("missing.json"))
                .getMessage().contains("missing.json"));
    }

    /**
     * Headers first, the tree before its names and values, the regex object last with its "2"
     * list followed by another.
     */
    @Test
    public void sectionsInAnotherOrderGiveTheSameProperties() throws Exception {
        String sample = sample();
        Map<String, String> sections = new LinkedHashMap<>();
        for (String section : sample.substring(1, sample.lastIndexOf('}'))
                .split(",\n(?=\"(p|v|t|r|g|h|uar|cpr)\":)")) {
            sections.put(section.substring(0, section.indexOf(':')), section);
        }
        String regexes = sections.get("\"r\"").replace("\"]}", "\"],\"3\":[\"x\"]}");
        String reordered = "{" + String.join(",", sections.get("\"h\""), sections.get("\"t\""),
                sections.get("\"v\""), sections.get("\"p\""), sections.get("\"g\""), sections.get("\"cpr\""),
                sections.get("\"uar\""), sections.get("\"$\""), regexes) + "}";
        HashMap tree = Api.getTreeFromString(sample);
        HashMap other = Api.getTreeFromString(reordered);
        for (String ua : new String[] {GALAXY, PIXEL, "SAMSUNG-SM-G973F/1.0", "curl/7.68.0"}) {
            assertEquals(Api.getProperties(tree, ua), Api.getProperties(other, ua));
        }
        assertEquals(Api.getProperties(tree, PIXEL, "bjs.webGl:0"), Api.getProperties(other, PIXEL, "bjs.webGl:0"));
    }

    @Test
    public void generationAndRevisions() throws Exception {
        HashMap tree = Api.getTreeFromString(sample());
        assertEquals("2023-11-14 22:13:20", Api.getTreeGeneration(tree));
        assertEquals(1700000000, Api.getTreeGenerationAsTimestamp(tree));
        assertEquals(1234, Api.getTreeRevision(tree));
        assertEquals(0, Api.getApiRevision());
    }

    @Test
    public void propertyNamesWithTheirTypes() throws Exception {
        HashMap tree = Api.getTreeFromString(sample());
        HashMap types = Api.listProperties(tree);
        assertEquals(11, types.size());
        assertEquals("integer", types.get("id"));
        assertEquals("boolean", types.get("js.webGl"));
        assertEquals("string", types.get("model"));
        boolean found = false;
        for (PropertyName name : ((DeviceApi) tree.get("api")).getPropertyNames()) {
            found |= name.getName().equals("displayWidth") && name.getDataTypeId() == DataType.INTEGER;
        }
        assertTrue(found);
    }
}

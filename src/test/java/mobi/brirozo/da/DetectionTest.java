/*
 * Runs detection through both entry points: the static Api helpers over a parsed tree, and
 * DeviceApi instances built by deviceApi() from the class-path sample with an optional Config.
 * User agents and header maps, including CGI-style HTTP_ names, drive tree walks, UA rules,
 * Accept-Language parsing and match info, each switched through Config. The result cache is
 * checked for identity on repeat calls, for fresh results after a reload, and for null results
 * when returnNullWhenNoProperties is set.
 */
package mobi.brirozo.da;

import static mobi.brirozo.da.DataLoadingTest.GALAXY;
import static mobi.brirozo.da.DataLoadingTest.PIXEL;
import static mobi.brirozo.da.DataLoadingTest.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import mobi.brirozo.da.device.Config;
import mobi.brirozo.da.device.DeviceApi;

public class DetectionTest {
    static final String FIREFOX = "Mozilla/5.0 (Linux; Android 9; Pixel 3) Gecko/68.0 Firefox/68.0";
    static final String OPERA_MINI = "Opera/9.80 (J2ME/MIDP; Opera Mini/5.1.21214/28.2725; U; en) Presto/2.8.119";

    /**
     * Each call gives a separate instance with its own cache; a null config means defaults.
     */
    static DeviceApi deviceApi(Config config) throws Exception {
        DeviceApi api = new DeviceApi(config);
        api.loadDataFromClassPath("sample-data.json");
        return api;
    }

    @Test
    public void treeWalkWithRegexAndResetWalk() throws Exception {
        HashMap tree = Api.getTreeFromString(sample());
        // Untyped results are strings, so id and mobileDevice compare as text.
        HashMap galaxy = Api.getProperties(tree, GALAXY);
        assertEquals("Samsung", galaxy.get("vendor"));
        assertEquals("1001", galaxy.get("id"));
        assertEquals("true", galaxy.get("mobileDevice"));
        // A feature-phone Samsung UA reaches the same node as the full Galaxy string, and an
        // unknown UA yields only mobileDevice false.
        assertEquals(galaxy, Api.getProperties(tree, "SAMSUNG-SM-G973F/1.0 UP.Browser/6.2"));
        assertEquals(Map.of("mobileDevice", "false"), Api.getProperties(tree, "curl/7.68.0"));
    }

    @Test
    public void typedProperties() throws Exception {
        // Typed results give Boolean and Integer values where the untyped map holds text.
        HashMap typed = Api.getPropertiesAsTyped(Api.getTreeFromString(sample()), GALAXY);
        assertEquals(Boolean.TRUE, typed.get("mobileDevice"));
        assertEquals(360, typed.get("displayWidth"));
        assertEquals("Galaxy S10", typed.get("model"));
        Properties properties = deviceApi(null).getProperties(GALAXY);
        assertEquals(DataType.INTEGER, properties.get("id").getDataTypeId());
        assertEquals(Boolean.TRUE, properties.get("mobileDevice").value());
    }

    @Test
    public void uaRulesOnAndOff() throws Exception {
        HashMap pixel = Api.getProperties(Api.getTreeFromString(sample()), PIXEL);
        assertEquals("Chrome", pixel.get("browserName"));
        assertEquals("79.0.3945.136", pixel.get("browserVersion"));
        assertEquals("9", pixel.get("osVersion"));
        // With false the UA rules are not applied, so only the properties set by the tree walk
        // remain.
        HashMap without = Api.getProperties(Api.getTreeFromString(sample(), false), PIXEL);
        assertEquals(Map.of("mobileDevice", "true", "osName", "Android"), without);
        Config config = new Config();
        config.setIncludeUaProps(false);
        DeviceApi api = deviceApi(config);
        assertFalse(api.getProperties(PIXEL).containsKey("browserName"));
        // setConfig(null) restores the defaults, with UA rules back on.
        api.setConfig(null);
        assertEquals("Chrome", api.getProperties(PIXEL).get("browserName").asString());
    }

    @Test
    public void uaRuleSetsSkipListAndSearch() throws Exception {
        HashMap tree = Api.getTreeFromString(sample());
        HashMap firefox = Api.getProperties(tree, FIREFOX);
        // Firefox is not a known device, so its browser name and version come from UA rules.
        assertEquals("Firefox", firefox.get("browserName"));
        assertEquals("68.0", firefox.get("browserVersion"));
        // the device id is in the skip list: a known device gets no UA rules
        assertFalse(Api.getProperties(tree, GALAXY).containsKey("browserName"));
        HashMap opera = Api.getProperties(tree, OPERA_MINI);
        assertEquals("Opera Mini", opera.get("browserName"));
        assertEquals("5.1.21214", opera.get("browserVersion"));
    }

    /** The older copy of the UA rules loads a group of 129 rule sets, the first of 129 rules. */
    @Test
    public void olderUaRulesLoadLongLists() {
        ArrayList sets = new ArrayList();
        for (int i = 0; i < 129; i++) {
            ArrayList rules = new ArrayList();
            // Only the first set gets 129 rules, so its last rule has p 128, which
            // propIsOutput("128") then finds.
            for (int k = 0; k < (i == 0 ? 129 : 1); k++) {
                rules.add(new HashMap(Map.of("p", k)));
            }
            sets.add(new HashMap(Map.of("r", rules)));
        }
        // The uar map also needs a reg entry; here its d list is empty.
        HashMap uar = new HashMap(Map.of("rg", new ArrayList(List.of(new HashMap(Map.of("t", sets)))),
                "reg", new HashMap(Map.of("d", new ArrayList()))));
        assertTrue(new UaProps(new HashMap(Map.of("uar", uar))).propIsOutput("128"));
    }

    @Test
    public void httpHeaders() throws Exception {
        DeviceApi api = deviceApi(null);
        // Through the HTTP_ names, the device UA header gives the model, no UA-rule browser is
        // added for that known device, and en-gb comes out as en and en-GB.
        Properties stock = api.getProperties(Map.of("HTTP_USER_AGENT", OPERA_MINI,
                "HTTP_X_DEVICE_USER_AGENT", "SAMSUNG-SM-G973F/1.0", "HTTP_ACCEPT_LANGUAGE", "en-gb,en;q=0.8"));
        assertEquals("Galaxy S10", stock.get("model").asString());
        assertFalse(stock.containsKey("browserName"));
        assertEquals("en", stock.get("language").asString());
        assertEquals("en-GB", stock.get("languageLocale").asString());
        // With plain header names, de, which has no q value and so weight 1, beats fr at 0.5.
        Properties plain = api.getProperties(Map.of("User-Agent", OPERA_MINI, "Accept-Language", "fr;q=0.5, de"));
        assertEquals("Opera Mini", plain.get("browserName").asString());
        assertEquals("de", plain.get("language").asString());
        Config config = new Config();
        config.setIncludeLangProps(false);
        // With language output switched off, no language key appears even for a plain "en".
        assertFalse(deviceApi(config).getProperties(Map.of("User-Agent", PIXEL, "Accept-Language", "en"))
                .containsKey("language"));
    }

    @Test
    public void acceptLanguageChoice() throws Exception {
        DeviceApi api = deviceApi(null);
        // Each row is the header, the expected language and the expected locale, with null for
        // absent; a bare * or a list with a level parameter and a non-numeric q gives neither.
        String[][] cases = {{"en;q=0.8, en-GB;q=0.8", "en", "en-GB"}, {"da, en-gb;q=0.8", "da", null},
            {"es-419, fr;q=0.9", "es", null}, {"en_gb", "en", "en-GB"}, {"*", null, null}, {"en;level=1, x;q=abc", null, null}};
        for (String[] c : cases) {
            Properties props = api.getProperties(Map.of("Accept-Language", c[0]));
            // The header is the assertion message, so a failing row names itself.
            assertEquals(c[0], c[1], props.containsKey("language") ? props.get("language").asString() : null);
            assertEquals(c[0], c[2], props.containsKey("languageLocale") ? props.get("languageLocale").asString() : null);
        }
    }

    @Test
    public void matchInfo() throws Exception {
        Config config = new Config();
        config.setIncludeMatchInfo(true);
        // _matched holds the UA text consumed by the walk and _unmatched holds the rest.
        Properties iphone = deviceApi(config).getProperties("iPhone; CPU iPhone OS 13_3");
        assertEquals("iPhone", iphone.get("_matched").asString());
        assertEquals("; CPU iPhone OS 13_3", iphone.get("_unmatched").asString());
        Properties galaxy = deviceApi(config).getProperties(
                "Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 Chrome/80.0 Mobile Safari/537.36");
        // Matched pieces from separate points of the UA are joined into one string, while the
        // unmatched part starts at the closing parenthesis.
        assertEquals("Linux; Android SM-G973F", galaxy.get("_matched").asString());
        assertEquals(") AppleWebKit/537.36 Chrome/80.0 Mobile Safari/537.36", galaxy.get("_unmatched").asString());
        // Match info is off by default.
        assertFalse(deviceApi(null).getProperties(GALAXY).containsKey("_matched"));
    }

    @Test
    public void cache() throws Exception {
        DeviceApi api = deviceApi(null);
        // Repeat lookups return the identical object from the cache, for UA strings and header
        // maps alike.
        assertSame(api.getProperties(GALAXY), api.getProperties(GALAXY));
        assertSame(api.getProperties(Map.of("User-Agent", GALAXY)), api.getProperties(Map.of("User-Agent", GALAXY)));
        // other header sets, and reloaded data, get entries of their own
        api.getProperties(Map.of("Device-Stock-UA", PIXEL));
        assertEquals("Chrome", api.getProperties(Map.of("User-Agent", PIXEL)).get("browserName").asString());
        // After the reload the renamed model shows up at once, so earlier cached results are not
        // served.
        api.loadDataFromStream(new ByteArrayInputStream(sample().replace("Galaxy S10", "Galaxy S10e").getBytes("UTF-8")));
        assertEquals("Galaxy S10e", api.getProperties(GALAXY).get("model").asString());
        Config config = new Config();
        // Zero cache entries turns caching off, so each call builds a new object.
        config.setMaxCacheEntries(0);
        DeviceApi uncached = deviceApi(config);
        assertNotSame(uncached.getProperties(GALAXY), uncached.getProperties(GALAXY));
    }

    @Test
    public void nullWhenNoPropertiesAndSetConfigOnLoadedData() throws Exception {
        DeviceApi api = deviceApi(null);
        // With the defaults an empty header map gives an empty result, not null.
        assertTrue(api.getProperties(Map.of()).isEmpty());
        Config config = new Config();
        config.setReturnNullWhenNoProperties(true);
        DeviceApi rootless = new DeviceApi(config);
        // Removing the root's d entry leaves the root node without properties.
        rootless.loadDataFromStream(new ByteArrayInputStream(
                sample().replace("\"t\":{\"d\":{\"3\":1},", "\"t\":{").getBytes("UTF-8")));
        // The same Config object is then given to api as well, now with match info on.
        config.setIncludeMatchInfo(true);
        api.setConfig(config);
        // null each time, from the cache as well
        for (int i = 0; i < 2; i++) {
            assertNull(api.getProperties(Map.of()));
            assertNull(rootless.getProperties("curl/7.68.0"));
        }
        // A lookup that finds properties still gets the match info from that config.
        assertEquals("iPhone", api.getProperties("iPhone").get("_matched").asString());
    }
}

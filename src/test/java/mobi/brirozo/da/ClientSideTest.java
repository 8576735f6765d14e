/*
 * Exercises client-side properties, given either as a raw pipe-separated string to DeviceApi or
 * inside a DAPROPS cookie to the static Api helpers, against the sample data. Each entry is a type
 * letter (b, i or s), a name, a colon and a value. The tests check how entries are typed, escaped
 * and dropped, how the data's client rule groups override values once their matchers hold, and
 * that data without a cpr section rejects any client string with ClientPropertiesException.
 */
package mobi.brirozo.da;

import static mobi.brirozo.da.DataLoadingTest.PIXEL;
import static mobi.brirozo.da.DataLoadingTest.sample;
import static mobi.brirozo.da.SinglePropertyTest.MAC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import mobi.brirozo.da.device.DeviceApi;
import mobi.brirozo.da.exception.ClientPropertiesException;

public class ClientSideTest {

    @Test
    public void clientSidePropertiesAreParsedAndEscaped() throws Exception {
        // Null gives the default Config; the data comes from the class-path copy of the sample.
        DeviceApi api = DetectionTest.deviceApi(null);
        // The entry with type letter x gives no "bad" key, and iwidth:wide gives no "width" key
        // because its value is not an integer; the quoted model keeps its inner quotes and comes
        // back HTML-escaped.
        Properties props = api.getProperties("curl/7.68.0",
                "bjs.webGl:1|idisplayWidth:320|smodel:\"a<b & \"c\" d\"|xbad:1|sbad name:2|iwidth:wide");
        assertEquals(Boolean.TRUE, props.get("js.webGl").value());
        assertEquals(320, props.get("displayWidth").value());
        assertEquals("a&lt;b &amp; &quot;c&quot; d", props.get("model").value());
        assertFalse(props.containsKey("bad"));
        assertFalse(props.containsKey("width"));
    }

    @Test
    public void cookieHeaderCarriesTheClientSideProperties() throws Exception {
        HashMap tree = Api.getTreeFromString(sample());
        // Only the DAPROPS cookie is read and a=1 is ignored; the typed map gives Integer 768 and
        // Boolean true rather than text.
        HashMap typed = Api.getPropertiesAsTyped(tree, MAC, "a=1; DAPROPS=idisplayWidth:768|bjs.webGl:1");
        assertEquals(768, typed.get("displayWidth"));
        assertEquals(Boolean.TRUE, typed.get("js.webGl"));
        // A cookie header without DAPROPS adds nothing, so the result equals a lookup with no
        // client string at all.
        assertEquals(Api.getProperties(tree, MAC), Api.getProperties(tree, MAC, "a=1; b=idisplayWidth:768"));
    }

    @Test
    public void ruleWithOverrideUserAgent() throws Exception {
        HashMap tree = Api.getTreeFromString(sample());
        // osName = macOS and displayWidth < 1024: walk "iPad", keep the client's width, set Safari
        HashMap ipad = Api.getProperties(tree, MAC, "DAPROPS=idisplayWidth:768");
        assertEquals("iPad", ipad.get("model"));
        // The id and osName change along with the model, so they come from the iPad node, not from
        // the Mac user agent.
        assertEquals("1003", ipad.get("id"));
        assertEquals("iOS", ipad.get("osName"));
        // In the untyped map the client's width comes back as the text "768".
        assertEquals("768", ipad.get("displayWidth"));
        assertEquals("Safari", ipad.get("browserName"));
        // At 1024 the condition displayWidth < 1024 fails, so the Mac result stands and no
        // browserName is set.
        HashMap mac = Api.getProperties(tree, MAC, "DAPROPS=idisplayWidth:1024");
        assertEquals("Mac", mac.get("model"));
        assertFalse(mac.containsKey("browserName"));
    }

    @Test
    public void ruleValuesWinAndNotEqualsMatcher() throws Exception {
        DeviceApi api = DetectionTest.deviceApi(null);
        // osName = Android and js.webGl != true: the rule's browser name wins over client and UA rules
        assertEquals("Android Browser", api.getProperties(PIXEL, "bjs.webGl:0|sbrowserName:Foo")
                .get("browserName").asString());
        // With js.webGl 1 the matcher fails and the client's own browserName stands.
        assertEquals("Foo", api.getProperties(PIXEL, "bjs.webGl:1|sbrowserName:Foo")
                .get("browserName").asString());
    }

    /**
     * An integer held as text, set by a UA rule's regex, and booleans written as 1 and 0 in the
     * value table.
     */
    @Test
    public void matchersCompareIntegersAndBooleansWhateverTheirForm() throws Exception {
        // Adds a W([0-9]+) regex after Opera Mini's, a rule set ahead of the one with s 5, and a
        // leading client rule group that compares property 4 with 10 using < and sets property 7.
        HashMap tree = Api.getTreeFromString(sample()
                .replace("\"Opera Mini/([0-9.]+)\"]", "\"Opera Mini/([0-9.]+)\",\"W([0-9]+)\"]")
                .replace("{\"t\":[{\"s\":5", "{\"t\":[{\"s\":6,\"r\":[{\"p\":4,\"r\":6,\"m\":1}]}]},{\"t\":[{\"s\":5")
                .replace("\"cpr\":{\"rg\":[", "\"cpr\":{\"rg\":[{\"p\":[{\"p\":4,\"v\":10,\"o\":\"<\"}],\"r\":[{\"p\":7,\"v\":20}]},"));
        assertEquals("Safari", Api.getProperties(tree, "Phone W320", "DAPROPS=sfoo:bar").get("browserName"));
        // Writes the first two entries of the value table as 1 and 0 in place of "true" and
        // "false".
        HashMap numeric = Api.getTreeFromString(sample().replace("\"v\":[\"true\",\"false\",", "\"v\":[1,0,"));
        // These are the same expectations as in the string form of
        // ruleValuesWinAndNotEqualsMatcher.
        assertEquals("Foo", Api.getProperties(numeric, PIXEL, "DAPROPS=bjs.webGl:1|sbrowserName:Foo").get("browserName"));
        assertEquals("Android Browser",
                Api.getProperties(numeric, PIXEL, "DAPROPS=bjs.webGl:0|sbrowserName:Foo").get("browserName"));
    }

    /** A rule group without property matchers never applies, in the engine and in the older copy. */
    @Test
    public void groupWithoutMatchersIsSkipped() throws Exception {
        // Puts a group with an "r" list but no "p" list ahead of the others; the iPad rule's
        // Safari still appears.
        HashMap tree = Api.getTreeFromString(sample()
                .replace("\"cpr\":{\"rg\":[", "\"cpr\":{\"rg\":[{\"r\":[{\"p\":7,\"v\":19}]},"));
        assertEquals("Safari", Api.getProperties(tree, MAC, "DAPROPS=idisplayWidth:768").get("browserName"));
        // Builds a minimal tree by hand: property 0 is model, typed s, with the values iPad and
        // Mac.
        ArrayList setMac = new ArrayList(List.of(new HashMap(Map.of("p", 0, "v", 1))));
        ArrayList isMac = new ArrayList(List.of(new HashMap(Map.of("p", 0, "v", 1, "o", "="))));
        ArrayList setIpad = new ArrayList(List.of(new HashMap(Map.of("p", 0, "v", 0))));
        // The first group has no matchers and sets Mac; the second matches model = Mac and sets
        // iPad.
        ArrayList groups = new ArrayList(List.of(new HashMap(Map.of("r", setMac)),
                new HashMap(Map.of("p", isMac, "r", setIpad))));
        HashMap old = new HashMap(Map.of("pn", new HashMap(Map.of("model", 0)), "p", new HashMap(Map.of("0", "s")),
                "v", new ArrayList(List.of("iPad", "Mac")), "cpr", new HashMap(Map.of("rg", groups))));
        HashMap props = new HashMap(Map.of("model", "Mac"));
        // ClientProps is driven directly, starting from model Mac with no client map.
        assertEquals("iPad", new ClientProps(old).getProperties(props, (HashMap) null, false).get("model"));
    }

    @Test
    public void dataWithoutClientRulesRefusesClientSideProperties() throws Exception {
        String sample = sample();
        DeviceApi api = new DeviceApi();
        // Cuts the data at the cpr section and closes the object, so UA-only lookups still work
        // but any client string throws.
        api.loadDataFromStream(new ByteArrayInputStream(
                sample.substring(0, sample.indexOf(",\n\"cpr\"")).concat("}").getBytes("UTF-8")));
        assertEquals("Chrome", api.getProperties(PIXEL).get("browserName").asString());
        assertThrows(ClientPropertiesException.class, () -> api.getProperties(PIXEL, "bjs.webGl:1"));
    }
}

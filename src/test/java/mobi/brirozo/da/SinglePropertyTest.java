/*
 * Tests the Api getters against a tree parsed from the shared sample, with and without a cookie
 * header. The first test shows that plain getProperty returns text for any type while the typed
 * getters return typed values, and that DAPROPS cookie entries add or replace values. The second
 * test maps each failure to its exception: unknown names, names the device lacks, and type
 * mismatches.
 */
package mobi.brirozo.da;

import static mobi.brirozo.da.DataLoadingTest.GALAXY;
import static mobi.brirozo.da.DataLoadingTest.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;

import org.junit.Test;

import mobi.brirozo.da.exception.IncorrectPropertyTypeException;
import mobi.brirozo.da.exception.InvalidPropertyException;
import mobi.brirozo.da.exception.UnknownPropertyException;

public class SinglePropertyTest {
    static final String MAC = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_3) Safari/605.1.15";

    @Test
    public void gettersWithAndWithoutCookies() throws Exception {
        HashMap tree = Api.getTreeFromString(sample());
        // Plain getProperty returns the integer id as the string "1001".
        assertEquals("1001", Api.getProperty(tree, GALAXY, "id"));
        assertEquals("Galaxy S10", Api.getPropertyAsString(tree, GALAXY, "model"));
        assertEquals(true, Api.getPropertyAsBoolean(tree, GALAXY, "mobileDevice"));
        assertEquals(360, Api.getPropertyAsInteger(tree, GALAXY, "displayWidth"));
        assertEquals("2019-03-08", Api.getPropertyAsDate(tree, GALAXY, "releaseDate"));

        // DAPROPS sits between other cookies. Its entries are separated by | and each starts with
        // a type letter, so 768 reads as an integer and 1 reads as boolean true.
        String cookies = "a=1; DAPROPS=idisplayWidth:768|bjs.webGl:1; b=2";
        // With these cookies, the Mac user agent resolves to the model iPad.
        assertEquals("iPad", Api.getProperty(tree, MAC, cookies, "model"));
        assertEquals("Safari", Api.getPropertyAsString(tree, MAC, cookies, "browserName"));
        assertEquals(true, Api.getPropertyAsBoolean(tree, MAC, cookies, "js.webGl"));
        assertEquals(768, Api.getPropertyAsInteger(tree, MAC, cookies, "displayWidth"));
        assertEquals("2019-03-08", Api.getPropertyAsDate(tree, GALAXY, cookies, "releaseDate"));
    }

    @Test
    public void unknownAbsentAndWrongType() throws Exception {
        HashMap tree = Api.getTreeFromString(sample());
        assertTrue(assertThrows(UnknownPropertyException.class,
                () -> Api.getProperty(tree, GALAXY, "colour")).getMessage().contains("colour"));
        // known names that the user agent lacks, through each getter's own check
        assertTrue(assertThrows(InvalidPropertyException.class,
                () -> Api.getProperty(tree, MAC, "id")).getMessage().contains(MAC));
        assertThrows(InvalidPropertyException.class, () -> Api.getPropertyAsString(tree, GALAXY, "browserName"));
        assertThrows(InvalidPropertyException.class, () -> Api.getPropertyAsBoolean(tree, MAC, "js.webGl"));
        // A cookie entry for a different name does not supply displayWidth, so the lookup still
        // fails.
        assertThrows(InvalidPropertyException.class,
                () -> Api.getPropertyAsInteger(tree, MAC, "DAPROPS=sx:1", "displayWidth"));
        // id is stored as an integer, so the string getter rejects it by type.
        assertThrows(IncorrectPropertyTypeException.class, () -> Api.getPropertyAsString(tree, GALAXY, "id"));
        assertThrows(IncorrectPropertyTypeException.class, () -> Api.getPropertyAsBoolean(tree, GALAXY, "model"));
        assertThrows(IncorrectPropertyTypeException.class,
                () -> Api.getPropertyAsInteger(tree, GALAXY, "mobileDevice"));
    }
}

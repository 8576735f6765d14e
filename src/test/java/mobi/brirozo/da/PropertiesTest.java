/*
 * Checks that Properties.contains compares a stored typed value with probes of other Java types,
 * and that DataType.getName maps type codes to names.
 */
package mobi.brirozo.da;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PropertiesTest {

    @Test
    public void containsAcrossValueTypes() {
        Properties props = new Properties();
        props.put("id", new Property(1001, DataType.INTEGER));
        props.put("mobile", new Property(true, DataType.BOOLEAN));
        // An int property matches both int and long probes, and a boolean property matches the
        // number 1 but not the string "true".
        assertTrue(props.contains("id", 1001));
        assertTrue(props.contains("id", 1001L));
        assertTrue(props.contains("mobile", 1));
        assertFalse(props.contains("mobile", "true"));
        assertFalse(props.contains("id", null));
        assertFalse(props.contains("vendor", "Apple"));
    }

    @Test
    public void dataTypeNames() {
        assertEquals("Boolean", DataType.getName(DataType.BOOLEAN));
        assertNull(DataType.getName((byte) 9));
    }
}

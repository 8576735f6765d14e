/*
 * Hands out Property objects for value indexes in DetectionData. It keeps one instance per index
 * in separate maps for booleans, integers and every other type, so repeated lookups return the
 * same object. getPropertyByValue instead builds a new Property on each call without caching.
 * Boolean values from either path are converted by getAsBoolean.
 */
package mobi.brirozo.da.device;

import java.util.HashMap;
import java.util.Map;

import mobi.brirozo.da.DataType;
import mobi.brirozo.da.Property;

/**
 * This lets the multiple instances of Properties share the same Property
 * objects.
 */

public class PropertyPool {

    /**
     * Initial map capacities; the maps still grow past them.
     */
    private static final int MAX_BOOL_PROPERTY_VALUES = 3;
    private static final int MAX_INTEGER_VALUES = 25000;
    private static final int MAX_STRING_VALUES = 28500;
    private static final float BOOL_LOAD_FACTOR = 0.75f;
    private static final float INTEGER_LOAD_FACTOR = 0.75f;
    private static final float STRING_LOAD_FACTOR = 0.75f;
    
    private Map<Integer, Property> propertyCacheB = 
            new HashMap<Integer, Property>(MAX_BOOL_PROPERTY_VALUES, BOOL_LOAD_FACTOR);
    private Map<Integer, Property> propertyCacheI = 
            new HashMap<Integer, Property>(MAX_INTEGER_VALUES, INTEGER_LOAD_FACTOR);
    private Map<Integer, Property> propertyCacheS = 
            new HashMap<Integer, Property>(MAX_STRING_VALUES, STRING_LOAD_FACTOR);
    private DetectionData detectionData = null;
    
    public PropertyPool(DetectionData detectionData) {
        this.detectionData = detectionData;
    }

    public Property getProperty(Integer valueIndex, byte typeId) {
        Object value = null;
        Map<Integer, Property> cache;
        
        // type 0 is boolean, type 3 is integer
        switch(typeId) {
            case DataType.BOOLEAN: {
                cache = propertyCacheB;
                break;
            }
            case DataType.INTEGER: {
                cache = propertyCacheI;
                break;
            }
            // Every type id other than boolean and integer, strings included, shares this map.
            default: {
                cache = propertyCacheS;
				break;
            }
        }
        
        // Keys are value indexes only, so within one map an index always returns the Property
        // first built for it.
        Property property = cache.get(valueIndex);

        if(property == null) {
            value = detectionData.
                        getPropertyValueByIndex(valueIndex);
            
            property = new Property(typeId == DataType.BOOLEAN ?
                                getAsBoolean(value) :
                                    value, typeId);
            cache.put(valueIndex, property);
        }
        
        return property;
    }

    public Property getPropertyByValue(Object value, char type) {
        return getPropertyByValue(value, DetectionData
                .getDataTypeId(type));
    }

    public Property getPropertyByValue(Object value, byte typeId) {
        return new Property((typeId == DataType.BOOLEAN) ? 
                                 getAsBoolean(value)
                            :
                                 value, 
                            typeId);
    }

    /**
     * Integers count as true when above zero; any other value counts as true when its text is "1"
     * or "true" in any case. Example: Integer -1 and "yes" give false, "TRUE" gives true.
     */
    public static boolean getAsBoolean(Object value) {
        if(value instanceof Boolean) {
            return (Boolean) value;
        } else if(value instanceof Integer) {
            return ((Integer) value).intValue() > 0;
        } else {
            final String str = value.toString();
            return str.equals("1") || str.equalsIgnoreCase("true");
        }
    }
}

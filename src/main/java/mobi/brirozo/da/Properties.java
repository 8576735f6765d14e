package mobi.brirozo.da;

import java.util.HashMap;

/**
 * HashMap of Property objects.
 */
public class Properties extends HashMap<String, Property> {

  /**
   * Constructs a new, empty table with default initial capacity (16), and
   * load factor (0.75).
   */
  public Properties() {
  }

  /**
   * Constructs a new, empty table with the specified initial capacity and
   * load factor.
   *
   * @param initialCapacity the initial capacity of the hash table
   * @param loadFactor      the load factor of the hash table
   * @throws IllegalArgumentException if the initial capacity is less  than
   *                                  zero, or if the load factor is nonpositive
   */
  public Properties(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }

  /**
   * Returns true if this map contains the provided valueToCheck for the
   * property named propertyName. If the propertyName does not exist, false
   * will be returned.
   *
   * @param propertyName property to check for
   * @param valueToCheck expected property value
   * @param <T>          expected value type
   * @return true if this maps contains valueToCheck for propertyName
   */
  public <T> boolean contains(String propertyName, T valueToCheck) {
    Property prop = this.get(propertyName);
    // both values have to be non null to perform a check
    if (prop == null || valueToCheck == null) {
      return false;
    }
    Object propValue = prop.value();
    // if the value returned by the Property is the same type as the T type
    // we can just compare them, otherwise check the data types below for
    // additional checks
    if (propValue.getClass().equals(valueToCheck.getClass())) {
      // Values of the same class are compared with equals, so an Integer 5 matches only another
      // Integer 5 here.
      return propValue.equals(valueToCheck);
    }
    // otherwise we have to check additional data types
    if (prop.dataTypeId == DataType.BOOLEAN) {
      // if the data type of the property is boolean and valueToCheck is a
      // integer, byte or short it is valid to compare them
      Boolean value = (Boolean) propValue;
      // A boolean property matches only numbers: true equals 1 and false equals 0. Any other
      // number, such as 2, gives false, and a Long or String like "true" falls through to false.
      if (valueToCheck instanceof Integer || valueToCheck instanceof Byte || valueToCheck instanceof Short) {
        int number = ((Number) valueToCheck).intValue();
        return (value && number == 1) || (!value && number == 0);
      }
    } else {
      // otherwise, get a string representation of the value and compare
      
      String strValue = prop.asString();
      
      // Values of different classes are compared as text, so an Integer property holding 5 matches
      // a Long 5 through "5".
      String strValueToCheck = valueToCheck.toString();

      return strValue.equals(strValueToCheck);
    }
    return false;
  }

}

package mobi.brirozo.da;

import java.util.HashMap;
import java.util.Map;

/** Constants for the data types supported in the mtld da data file. */
public class DataType {
  /** A byte representing the boolean data type. */
  public static final byte BOOLEAN = 0;

  /** A byte representing the byte data type. */
  public static final byte BYTE = 1;

  /** A byte representing the short data type. */
  public static final byte SHORT = 2;

  /** A byte representing the integer data type. */
  public static final byte INTEGER = 3;

  /** A byte representing the long data type. */
  public static final byte LONG = 4;

  /** A byte representing the float data type. */
  public static final byte FLOAT = 5;

  /** A byte representing the double data type. */
  public static final byte DOUBLE = 6;

  /** A byte representing the string data type. */
  public static final byte STRING = 7;

  /** Represents the unknown data type. */
  public static final byte UNKNOWN = 8;

  /** Map of data type byte value to name. */
  private static final Map<Byte, String> names;

  static {
    // Keys are boxed Byte values, so lookups must also pass a byte; an int argument would box to
    // Integer and never match.
    names = new HashMap<>();
    names.put(BOOLEAN, "Boolean");
    names.put(BYTE, "Byte");
    names.put(SHORT, "Short");
    names.put(INTEGER, "Integer");
    names.put(LONG, "Long");
    names.put(FLOAT, "Float");
    names.put(DOUBLE, "Double");
    names.put(STRING, "String");
    names.put(UNKNOWN, "Unknown");
  }

  /**
   * Get the value of the data type name.
   *
   * @param dataTypeID the data type id.
   * @return The data type name.
   */
  public static String getName(byte dataTypeID) {
    // Returns null for any id outside 0 to 8, since only those ids are mapped.
    return names.get(dataTypeID);
  }
}

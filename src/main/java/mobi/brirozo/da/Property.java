package mobi.brirozo.da;

/**
 * A property value together with its data type id (see {@link DataType}).
 */
public class Property {

  private final Object value;

  /** The data type id of the value, one of the {@link DataType} constants. */
  final byte dataTypeId;

  /**
   * Construct a property.
   *
   * @param value the property value
   * @param dataTypeId the data type id of the value
   */
  public Property(Object value, byte dataTypeId) {
    this.value = value;
    this.dataTypeId = dataTypeId;
  }

  /**
   * @return the property value
   */
  public Object value() {
    return value;
  }

  /**
   * @return the data type id of the value
   */
  public byte getDataTypeId() {
    return dataTypeId;
  }

  /**
   * @return the value as text
   */
  public String asString() {
    return String.valueOf(value);
  }

  @Override
  public String toString() {
    return asString();
  }
}

package mobi.brirozo.da;

/**
 * A property name together with the data type id of its values (see {@link DataType}).
 */
public class PropertyName {

  private final String name;

  private final byte dataTypeId;

  /**
   * Construct a property name.
   *
   * @param name the property name
   * @param dataTypeId the data type id of the property's values
   */
  public PropertyName(String name, byte dataTypeId) {
    this.name = name;
    this.dataTypeId = dataTypeId;
  }

  /**
   * @return the property name
   */
  public String getName() {
    return name;
  }

  /**
   * @return the data type id of the property's values
   */
  public byte getDataTypeId() {
    return dataTypeId;
  }
}

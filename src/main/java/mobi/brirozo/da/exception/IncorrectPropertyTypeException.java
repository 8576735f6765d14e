package mobi.brirozo.da.exception;

/**
 * An exception thrown when a property is read as a type that it does not have.
 */
public class IncorrectPropertyTypeException extends Exception {

  /**
   * Construct an exception with a message.
   *
   * @param message the exception message
   */
  public IncorrectPropertyTypeException(String message) {
    super(message);
  }
}

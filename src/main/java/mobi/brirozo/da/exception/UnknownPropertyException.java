package mobi.brirozo.da.exception;

/**
 * An exception thrown if an incorrect property name is supplied.
 */
public class UnknownPropertyException extends RuntimeException {

  /**
   * Construct an exception with a custom message.
   *
   * @param message The exception message.
   */
  public UnknownPropertyException(String message) {
    // This is unchecked, so callers need not declare or catch it.
    super(message);
  }
}

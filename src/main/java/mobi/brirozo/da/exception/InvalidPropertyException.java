package mobi.brirozo.da.exception;

/**
 * An exception thrown when requested data is not found.
 */
public class InvalidPropertyException extends RuntimeException {

  /**
   * Constructs an exception with a custom message.
   *
   * @param message The exception message.
   */
  public InvalidPropertyException(String message) {
    super(message);
  }

  /**
   * Constructs an exception with a custom message and wrapped exception.
   *
   * @param message The exception message.
   * @param ex The wrapped exception.
   */
  public InvalidPropertyException(String message, Exception ex) {
    // This is unchecked; the wrapped exception becomes the cause.
    super(message, ex);
  }
}

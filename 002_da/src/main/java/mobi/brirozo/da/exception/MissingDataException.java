package mobi.brirozo.da.exception;

/**
 * An exception thrown when requested data is not found.
 */
public class MissingDataException extends RuntimeException {

  /**
   * Constructs an exception with a custom message.
   *
   * @param message The exception message.
   */
  public MissingDataException(String message) {
    super(message);
  }

  /**
   * Constructs an exception with a custom message and wrapped exception.
   *
   * @param message The exception message.
   * @param ex The wrapped exception.
   */
  public MissingDataException(String message, Exception ex) {
    // This is unchecked; the wrapped exception becomes the cause.
    super(message, ex);
  }
}

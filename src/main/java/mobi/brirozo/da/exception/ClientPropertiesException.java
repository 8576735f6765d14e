package mobi.brirozo.da.exception;

/**
 * An exception thrown when client side properties cannot be processed.
 */
public class ClientPropertiesException extends Exception {

  /**
   * Construct an exception with a message.
   *
   * @param message the exception message
   */
  public ClientPropertiesException(String message) {
    super(message);
  }

  /**
   * Construct an exception with a message and the causing exception.
   *
   * @param message the exception message
   * @param ex the causing exception
   */
  public ClientPropertiesException(String message, Exception ex) {
    super(message, ex);
  }
}

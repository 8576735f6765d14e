package mobi.brirozo.da.exception;

/**
 * An exception thrown during the reading of the da data file.
 */
public class DataReadException extends Exception {

  /**
   * Construct an exception with a message.
   *
   * @param message The exception message.
   */
  public DataReadException(String message) {
    super(message);
  }

  /**
   * Construct an exception with a message and the causing exception.
   *
   * @param message The exception message.
   * @param ex The causing exception.
   */
  public DataReadException(String message, Exception ex) {
    // The cause is kept so callers can trace the underlying failure; this is a checked exception.
    super(message, ex);
  }
}

package mobi.brirozo.da.exception;

/**
 * An exception class representing an error processing the da data file.
 */
public class DataFileException extends Exception {

  /**
   * Construct a new Exception with a message.
   *
   * @param message the exception message
   */
  public DataFileException(String message) {
    super(message);
  }

  /**
   * Construct a new Exception with a message and the causing exception.
   *
   * @param message the exception message
   * @param ex the causing exception
   */
  public DataFileException(String message, Exception ex) {
    // The cause is kept so callers can trace the underlying failure; this is a checked exception.
    super(message, ex);
  }
}

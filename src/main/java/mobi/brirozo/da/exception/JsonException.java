package mobi.brirozo.da.exception;

/**
 * Wrapper for all JsonExceptions.
 *
 */
public class JsonException extends Exception {

    /**
     * Codes passed to the constructor and returned by getCode(), so callers can tell failure kinds
     * apart.
     */
    public static final int BAD_DATA = 100;
    public static final int JSON_VERSION = 200;
    public static final int FILE_NOT_FOUND_ERROR = 300;
    public static final int NO_CLIENT_PROPERTIES_SECTION = 400;


    // Serial Version UID
    static final long serialVersionUID = 2612345665573111548L;

    // cause of the exception
    private Throwable cause;

    // the exception code
    private int code;

    /**
     * @param code the exception code
     * @param message the detail message
     */
    public JsonException(int code, String message) {
        super(message);
        this.code = code;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Throwable#getCause()
     */
    @Override
    public Throwable getCause() {
        // The cause Throwable stores, as set by initCause().
        return super.getCause();
    }

    /**
     *
     * @return The exception code
     */
    public int getCode() {
        return code;
    }

}

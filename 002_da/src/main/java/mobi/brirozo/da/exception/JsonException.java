package mobi.brirozo.da.exception;

public class JsonException extends Exception {
    public static final int BAD_DATA = 100;
    public static final int JSON_VERSION = 200;
    public static final int FILE_NOT_FOUND_ERROR = 300;
    public static final int NO_CLIENT_PROPERTIES_SECTION = 400;

    private Throwable cause;
    private int code;

    /**
     * Changing this breaks reading of instances serialized earlier.
     */
    static final long serialVersionUID = 2612345665573111548L;

    /**
     * The code is expected to be one of the constants above and is returned by getCode.
     */
    public JsonException(int code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    public int getCode() {
        return code;
    }
}

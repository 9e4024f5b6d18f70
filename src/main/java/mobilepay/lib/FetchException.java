package mobilepay.lib;

import java.io.IOException;

/**
 * A failed fetch or server call. Positive codes and -9 come from the server; the negative ones
 * below are found on the device.
 */
public class FetchException extends IOException {
    /** The server's answer was empty or could not be read. */
    public static final int NO_DATA = -2;
    /** No network: airplane mode, or no connection up. */
    public static final int AIRPLANE_MODE = -72;
    /** The server could not be reached. */
    public static final int CONNECTION = -73;
    /** Nothing is cached for the service. */
    public static final int NOT_CACHED = -74;

    private final int errorCode;
    private final String details;

    public FetchException(int errorCode, String message, String details) {
        super(message);
        this.errorCode = errorCode;
        this.details = details;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDetails() {
        return details;
    }
}

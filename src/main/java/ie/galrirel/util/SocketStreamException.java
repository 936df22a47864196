/*
 * Reports socket stream failures as an error code from OPEN_ERROR to INTERRUPTED, with optional
 * detail text.
 */
package ie.galrirel.util;

/**
 * Exception class used by the SocketStream helper class.
 */
public class SocketStreamException extends Exception {

    // error constants
    public static final int OPEN_ERROR   = 0;
    public static final int CLOSE_ERROR  = 1;
    public static final int SOCKET_CLOSED= 2;
    public static final int TIMEOUT      = 3;
    public static final int INTERRUPTED  = 4;

    /**
     * Indexed by error code, so its order must match the constants above.
     */
    private static final String[] err_msgs = {
        "OPEN_ERROR",
        "CLOSE_ERROR",
        "SOCKET_CLOSED",
        "TIMEOUT",
        "INTERRUPTED"
    };

    private int err_code;
    /**
     * Held apart from Exception's own message, which these constructors leave unset; it is read
     * through getDetailedMessage.
     */
    private String message;

    public SocketStreamException(final int err) {
        err_code = err;
        message = null;
    }

    public SocketStreamException(final int err, final String msg) {
        err_code = err;
        message = msg;
    }

    public int getErrorCode() { return err_code; }
    public String getDetailedMessage() { return (message != null ? message : ""); }
    /**
     * Code 3 with text "late" gives "3 TIMEOUT late". A code outside 0 to 4, such as 7, gives "7
     * UNKNOWN " through the caught index error.
     */
    public String getVerboseMessage() {
        try{
            return err_code + " " + err_msgs[err_code] + " " + getDetailedMessage();
        }catch(ArrayIndexOutOfBoundsException e) {
            return err_code + " UNKNOWN " + getDetailedMessage();
        }
    }
}

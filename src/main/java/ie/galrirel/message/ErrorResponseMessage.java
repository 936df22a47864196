package ie.galrirel.message;

import java.io.Serializable;

/**
 * A message regarding an error condition.
 */
public class ErrorResponseMessage extends AbstractMessage implements Serializable {

    /**
     * Values carried in errorCode; nothing here restricts a message to these codes.
     */
    public static final int ERR_REQUEST_DENIED = 1;
    public static final int ERR_INVALID_REQUEST = 2;
    public static final int ERR_PARSE_ERROR = 3;
    public static final int ERR_SYSTEM_ERROR = 4;

    public static final String TYPE = "ERR";

    private int _errCode;
    private String _errText = null;

    /**
     * Create a new error response message with no default values. This will
     * almost certainly lead to a signature verification error. For debugging
     * only. Serialisation will use the JavaBeans API.
     */
    public ErrorResponseMessage() {}

    /**
     * Create a new error response object.
     *
     * @param code the error code.
     * @param msg the error message.
     */
    public ErrorResponseMessage(final int code, final String msg) {
        _errCode = code;
        _errText = msg;
    }

    public String getMessageType() { return TYPE; }
    /**
     * Ignored on purpose: the type always comes from TYPE, so a decoded "messageType" property
     * cannot change it.
     */
    public void setMessageType(String type) { }

    public int getErrorCode() { return _errCode; }
    public void setErrorCode(final int c) { _errCode = c; }

    public String getErrorText() { return _errText; }
    public void setErrorText(final String txt) { _errText = txt; }

    protected String getSignableContent() {
        // The fields are joined with no separator and a null text is appended as "null". For
        // example, new ErrorResponseMessage(2, "bad") gives
        // "ie.galrirel.message.ErrorResponseMessageERR2bad".
        return getClass().getName() + getMessageType() + getErrorCode() + getErrorText();
    }

    public String toString() {
        return "ERR [code='" + _errCode + "'; text='" + _errText + "'; sig='" +
            getSignature() + "']";
    }
}

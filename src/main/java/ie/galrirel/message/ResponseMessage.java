package ie.galrirel.message;

import java.io.Serializable;

/**
 * Used in responses from the Topic management broker.
 */
public class ResponseMessage extends AbstractMessage implements Serializable {

    public static final int RESP_BAD = -1;
    public static final int RESP_OK = 1;
    public static final int RESP_TOO_MANY = 2;
    public static final int RESP_NOT_REQUIRED = 3;

    /**
     * A reference for convenience.
     */
    public static final ResponseMessage OK = new ResponseMessage(RESP_OK, "OK");

    private int _responseCode = RESP_BAD;
    private String _msgText = null;

    public static final String TYPE = "RESP";

    /**
     * Dummy constructor required for JavaBeans serialisation.
     */
    public ResponseMessage() { }

    /**
     * Create a response back to a RequestMessage.
     */
    public ResponseMessage(final int code, final String txt) {
        this(code, txt, null);
    }

    /**
     * This constructor is only to support the JavaBeans
     * framework and should never be invoked by applications.
     */
    public ResponseMessage(final int code, final String txt, final String sig) {
        _responseCode = code;
        _msgText = txt;
        setSignature(sig);
    }

    public String getMessageType() { return TYPE; }
    public void setMessageType(String type) { }

    public int getResponseCode() { return _responseCode; }
    public void setResponseCode(int rc) { _responseCode = rc; }

    public String getMessageText() { return _msgText; }
    public void setMessageText(String txt) { _msgText = txt; }

    protected String getSignableContent() {
        return getClass().getName() + getMessageType() + _responseCode + _msgText;
    }

    public String toString() {
        return "RESP [code='" + _responseCode + "'; text='" + _msgText + "'; sig='" +
            getSignature() + "']";
    }
}

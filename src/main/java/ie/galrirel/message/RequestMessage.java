package ie.galrirel.message;

import java.io.Serializable;

/**
 * Used by publishers and subscribers to signal that they wish to
 * send a message to a Topic. References are by catalog and action name.
 * The message signature is signed across the message type + the catalog
 * and action.
 */
public class RequestMessage extends AbstractMessage implements Serializable {

    private String _catalog = null;

    /**
     * Holds the requested action.
     */
    private String _action = null;

    public static final String TYPE = "REQ"; //$NON-NLS-1$

    /**
     * Dummy constructor required for JavaBeans serialisation.
     */
    public RequestMessage() { }

    /**
     * Create a new request for a Topic.
     */
    public RequestMessage(final String catalog, final String action) {
        _catalog = catalog;
        _action = action;
    }

    /**
     * For use only by the JavaBeans framework. This constructor
     * should never be invoked by applications.
     */
    public RequestMessage(
        final String catalog, final String action, final String signature) {
        _catalog = catalog;
        _action = action;
        setSignature(signature);
    }

    public String getMessageType() { return TYPE; }
    public void setMessageType(String type) { }

    public String getCatalog() { return _catalog; }
    public void setCatalog(String c) { _catalog = c; }

    public String getRequestedAction() { return _action; }
    public void setRequestedAction(String a) { _action = a; }

    protected String getSignableContent() {
        return getClass().getName() + getMessageType() + _catalog + _action;
    }

    public String toString() {
        return "REQ [catalog='" + _catalog + "'; action='" + _action +
            "'; sig='" + getSignature() + "']";
    }
}

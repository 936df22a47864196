/*
 * Carries a release notice for a catalog and action, plus a release-all flag, as a bean-style
 * message signed through AbstractMessage.
 */
package ie.galrirel.message;

import java.io.Serializable;

/**
 * Used by a Subscriber to indicate that they have completed
 * using a Topic.
 */
public class ReleaseMessage extends AbstractMessage implements Serializable {

    private String _catalog = null;

    private String _action = null;

    private boolean _releaseAll = false;

    public static final String TYPE = "REL"; //$NON-NLS-1$

    /**
     * Dummy constructor required for JavaBeans serialisation.
     */
    public ReleaseMessage() { }

    /**
     * c is the catalog, a the action and ra the release-all flag; the message has no signature
     * until sign() is called.
     */
    public ReleaseMessage(final String c, final String a, final boolean ra) {
        _catalog = c;
        _action = a;
        _releaseAll = ra;
    }

    /**
     * The type is fixed at REL; the setter exists for bean decoding and ignores its argument.
     */
    public String getMessageType() { return TYPE; }
    public void setMessageType(String type) { }

    public String getCatalog() { return _catalog; }
    public void setCatalog(final String c) { _catalog = c; }

    public String getReleasedAction() { return _action; }
    public void setReleasedAction(final String a) { _action = a; }

    public boolean isReleaseAll() { return _releaseAll; }
    public void setReleaseAll(final boolean ra) { _releaseAll = ra; }

    /**
     * For catalog "cat" and action "act" the digest input is
     * "ie.galrirel.message.ReleaseMessageRELcatact". The release-all flag is not part of it, and a
     * null field appears as the text "null".
     */
    protected String getSignableContent() {
        return getClass().getName() + getMessageType() + _catalog + _action;
    }
}

package ie.galrirel.message;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Message abstraction with support for signing.
 */
public abstract class AbstractMessage implements Serializable {

    protected String _msgType = null;

    private String _signature = null;

    /**
     * Return the actual type of this message
     */
    public abstract String getMessageType();

    /**
     * Set the message type. This method is here to allow JavaBeans
     * serialisation. Once a message has been created it's type
     * should not be alterable.
     */
    public abstract void setMessageType(String type);

    /**
     * Child classes should override this method and return the fields to be
     * signed.
     */
    protected abstract String getSignableContent();

    public String getSignature() { return _signature; }

    /**
     * This method should never be invoked by applications, only by
     * the serialisation routines. Message signatures must only be created
     * using the sign method
     */
    public void setSignature(String s) { _signature = s; }

    /**
     * Sign this message with a SHA-256 digest of its signable content.
     */
    public final void sign() {
        // Call only after every signed field is set; changing a signed field afterwards makes
        // verify() return false.
        setSignature(digest());
    }

    /**
     * Verify the signature of this message
     */
    public final boolean verify() {
        // Recomputes the digest from the current field values. An unsigned message (null
        // signature) never verifies.
        return digest().equals(getSignature());
    }

    private String digest() {
        try {
            // getSignableContent() must not return null here. A SHA-256 digest is 32 bytes, which
            // Base64-encodes to 44 characters.
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(getSignableContent().getBytes(StandardCharsets.UTF_8)));
        } catch(NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this is not expected to be
            // thrown.
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Sends and receives AbstractMessage objects over a socket as length-prefixed JavaBeans XML.
 * writeMessage encodes a message with XMLEncoder and writes a "content-length=N" line followed by
 * the N bytes. readMessage reads that line through readLength and the body through readFully,
 * screens the body with isMessageDocument, and only then decodes it with XMLDecoder. The buffered
 * streams are opened lazily on the current socket and dropped by reconnect, so the next read or
 * write opens them on the replacement socket. When reconnecting is allowed, end of stream or an
 * I/O failure during a read triggers a reconnect and a retry.
 */
package ie.galrirel.message;

import ie.galrirel.util.SocketStream;
import ie.galrirel.util.SocketStreamException;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Socket stream helper class which can handle the various client
 * issues relating to the sockets. This includes automatically re-opening
 * streams in certain situations to fix the problem (this is a client side
 * feature).
 */
public class MessageSocketStream extends SocketStream {

    private static Log log = LogFactory.getLog(MessageSocketStream.class);

    /**
     * Prefix of the header line that comes before each message body; the number after '=' is the
     * body length in bytes.
     */
    public static final String CONTENT_LENGTH = "content-length=";

    // largest content length accepted from a peer
    public static final int MAX_LENGTH = 1024 * 1024;

    /**
     * Elements that may appear in a serialised message.
     */
    private static final List MESSAGE_ELEMENTS = Arrays.asList(new String[] {
        "java", "object", "void", "null", "string", "boolean", "char", "byte",
        "short", "int", "long", "float", "double" });

    /**
     * Buffered wrapper over the socket's output stream, created on first write by getOutputStream
     * and reset to null by reconnect.
     */
    private BufferedOutputStream out = null;

    /**
     * Shared by readLength and readFully, so header bytes and body bytes come out of the same
     * buffer in order.
     */
    private BufferedInputStream in = null;

    /**
     * Create a socket stream based upon an already connected socket with a
     * default so timeout of 0.
     */
    public MessageSocketStream(final Socket s) throws SocketStreamException {
        // A timeout of 0 makes reads block with no timeout.
        this(s, 0);
    }

    public MessageSocketStream(final Socket s, final int sot)
    throws SocketStreamException {
        super(s, sot);
    }

    /**
     * An opening failure is logged and reported as OPEN_ERROR, without the IOException's text.
     */
    private BufferedInputStream getInputStream() throws SocketStreamException {
        if(in == null) {
            try {
                log.debug("Opening input stream");
                in = new BufferedInputStream(sock.getInputStream());
            } catch(IOException e) {
                log.error(e.getLocalizedMessage(), e);
                throw new SocketStreamException(SocketStreamException.OPEN_ERROR);
            }
        }
        return in;
    }

    private BufferedOutputStream getOutputStream() throws SocketStreamException {
        if(out == null) {
            try {
                log.debug("Opening output stream");
                out = new BufferedOutputStream(sock.getOutputStream());
            } catch(IOException e) {
                log.error(e.getLocalizedMessage(), e);
                throw new SocketStreamException(SocketStreamException.OPEN_ERROR);
            }
        }
        return out;
    }

    /**
     * Read a message from the socket stream with the default timeout value. This is
     * a blocking call.
     */
    public AbstractMessage readMessage() throws SocketStreamException {
        return readMessage(getSoTimeout());
    }

    /**
     * Applies a read timeout of to milliseconds for this call only; the finally block puts the
     * default back.
     */
    public AbstractMessage readMessage(final int to) throws SocketStreamException {
        long start = System.currentTimeMillis();

        try {
            try { sock.setSoTimeout(to); } catch (SocketException se) { }

            log.debug("Waiting for message");

            // read length of message
            AbstractMessage m = null;
            // The header is read first and its length sizes the buffer. An accepted length of 0
            // gives an empty body, which fails the document check and closes the stream.
            int len = readLength();
            byte[] buf = new byte[len];
            // A timeout is rethrown unchanged so the outer handler can classify it. Any other I/O
            // failure gets a reconnect and a fresh read of the same length.
            try {
                readFully(buf, len);
            } catch(InterruptedIOException e) {
                throw e;
            } catch(IOException e) {
                if(this.isAllowReconnect()) {
                    reconnect();
                    readFully(buf, len);
                } else throw new SocketStreamException(SocketStreamException.SOCKET_CLOSED);
            }

            // The bytes pass a SAX check before XMLDecoder sees them; a rejected or unparseable
            // document leaves m null.
            if(isMessageDocument(buf)) {
                ByteArrayInputStream bin = new ByteArrayInputStream(buf);
                XMLDecoder dec = new XMLDecoder(bin);
                try {
                    m = (AbstractMessage)dec.readObject();
                } catch(Exception e) {
                    log.error("Parse error", e);
                } finally {
                    dec.close();
                }
            }
            log.debug("Message received");

            // A missing message is treated as a dead peer. The socket is closed and marked closed
            // before close(), so close() still closes the buffered streams while the base close
            // returns at once.
            if(m == null) {
                log.debug("No message - closing");
                try { sock.close(); } catch (SocketException e) { }
                closed = true;
                close();
                throw new SocketStreamException(SocketStreamException.SOCKET_CLOSED);
            }

            log.debug("Received `" + m.toString() + "' from " + sock.getInetAddress());
            return m;

        } catch(InterruptedIOException ie1) {
            // With to=5000, an interruption after 3000 ms is reported as INTERRUPTED and one at
            // 5000 ms or later as TIMEOUT; with to=0 it is always INTERRUPTED.
            long now = System.currentTimeMillis();
            int err_code = ( (to == 0 || (now < (start + to))) ?
                SocketStreamException.INTERRUPTED : SocketStreamException.TIMEOUT);
            log.debug("readMessage() + SocketStreamException." + err_code);
            throw new SocketStreamException(err_code);
        } catch(IOException e) {
            throw new SocketStreamException(SocketStreamException.SOCKET_CLOSED);
        } finally {
            // Resets only when a non-default timeout was applied, so the next read starts from the
            // default again.
            if(to != getSoTimeout())
                try { sock.setSoTimeout(getSoTimeout()); } catch (SocketException se) { }
        }

    }

    /**
     * Check that the document only describes message objects and their
     * simple property values.
     */
    private static boolean isMessageDocument(final byte[] buf) {
        // External entities and external DTD loading are switched off before parsing, so the check
        // reads only the received bytes.
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.newSAXParser().parse(new ByteArrayInputStream(buf), new DefaultHandler() {
                public void startElement(String uri, String localName, String qName,
                    Attributes atts) throws SAXException {
                    // Rejects any element not in MESSAGE_ELEMENTS and any element with a method
                    // attribute, whatever its name.
                    if(!MESSAGE_ELEMENTS.contains(qName) || atts.getValue("method") != null)
                        throw new SAXException("Unexpected element '" + qName + "'");
                    String cls = atts.getValue("class");
                    // The root element passes even when it has a class attribute.
                    if("java".equals(qName)) return;
                    // Elements without a class may not use a field attribute; plain value elements
                    // such as string or int pass here.
                    if(cls == null) {
                        if(atts.getValue("field") != null)
                            throw new SAXException("Unexpected field reference");
                        return;
                    }
                    try {
                        // Loads the named class without initialising it and requires
                        // AbstractMessage or a subtype; unknown class names are rejected too.
                        Class c = Class.forName(cls, false,
                            MessageSocketStream.class.getClassLoader());
                        if(!AbstractMessage.class.isAssignableFrom(c))
                            throw new SAXException("Unexpected class '" + cls + "'");
                    } catch(ClassNotFoundException e) {
                        throw new SAXException("Unknown class '" + cls + "'");
                    }
                }
            });
            // Reached only when every start element passed the handler; any parser, configuration
            // or SAX exception gives false.
            return true;
        } catch(Exception e) {
            log.error("Parse error", e);
            return false;
        }
    }

    /**
     * Read up to len bytes into buf, stopping early only at end of stream.
     */
    private void readFully(final byte[] buf, final int len)
        throws IOException, SocketStreamException {
        // Loops because one read may return fewer bytes than requested; off counts the bytes
        // filled so far.
        int off = 0;
        while(off < len) {
            int n = getInputStream().read(buf, off, len - off);
            if(n == -1) break;
            off += n;
        }
    }

    /**
     * Write a message.
     */
    public void writeMessage(final AbstractMessage m)
        throws IOException, SocketStreamException {

        // serialise this object onto this buffer
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Closing the encoder writes the closing XML tags into bout, so the byte count is taken
        // only after close.
        XMLEncoder enc = new XMLEncoder(bout);
        enc.writeObject(m);
        enc.close();
        byte[] msg = bout.toByteArray();
        // For a 42-byte body the header is "content-length=42\n".
        StringBuffer cl = new StringBuffer(CONTENT_LENGTH);
        cl.append(msg.length).append("\n");
        BufferedOutputStream o = getOutputStream();
        try {
            // Header and body go through the same buffer and leave together on flush. A write
            // failure becomes SOCKET_CLOSED, while a failure opening the stream stays OPEN_ERROR.
            o.write(cl.toString().getBytes());
            o.write(msg);
            o.flush();
        } catch(IOException e) {
            throw new SocketStreamException(SocketStreamException.SOCKET_CLOSED);
        }
    }

    /**
     * Reads the header one byte at a time up to '\n' and returns its length. End of stream before
     * the newline reconnects and keeps adding to the same partial line when allowed; otherwise it
     * is SOCKET_CLOSED.
     */
    private int readLength() throws IOException, SocketStreamException {
        Integer length = null;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        boolean eol = false;
        while(!eol) {
            int b = getInputStream().read();
            if(b == -1) {
                if(isAllowReconnect()) {
                    reconnect();
                    continue;
                } else throw new SocketStreamException(SocketStreamException.SOCKET_CLOSED);
            }
            if(b == '\n') {
                eol = true;
                line.close();
                String l = new String(line.toByteArray());
                // "content-length=512" yields 512. A missing prefix, non-numeric text, a negative
                // value or a value above MAX_LENGTH leaves length null and ends in INTERRUPTED,
                // with the line in the detail text.
                if(l.startsWith(CONTENT_LENGTH)) {
                    try {
                        length = new Integer(l.substring(l.indexOf('=') + 1));
                        if(length.intValue() < 0 || length.intValue() > MAX_LENGTH) length = null;
                    } catch(NumberFormatException e) { }
                }
                if(length == null)
                    throw new SocketStreamException(SocketStreamException.INTERRUPTED,
                        "Invalid message preamble '" + l + "'");
            }
            // The newline is also appended after parsing, but the loop ends right after, so it is
            // never read back.
            line.write(b);
        }
        return (length.intValue());
    }

    /**
     * Totally close the stream.
     */
    public void close() throws SocketStreamException {
        // Each stream is closed on its own and its failure ignored, so super.close() still closes
        // the socket.
        try { if(in != null) in.close(); } catch(IOException e) { }
        try { if(out != null) out.close(); } catch(IOException e) { }
        super.close();
    }

    /**
     * Overridden to force a re-open of the I/O streams.
     */
    protected synchronized void reconnect() throws SocketStreamException {
        // The base class swaps in a new socket; clearing in and out makes the lazy getters wrap
        // that socket on next use.
        super.reconnect();
        in = null;
        out = null;
    }

}

package ie.galrirel.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Socket Stream helper class. Allows simple reading and writing of
 * data to a socket, newline is used as an EOL marker.
 */
public class SocketStream {

    private static Log log = LogFactory.getLog(SocketStream.class);

    /**
     * reconnect() replaces this socket, so code must not cache it.
     */
    protected Socket sock;

    private BufferedReader in = null;
    private PrintWriter out = null;

    // default time out in milliseconds
    private int default_so_timeout;

    // if closed then set to true
    protected boolean closed = false;

    // details for re-opening
    private SocketAddress saddr = null;
    private InetAddress addr = null;
    /**
     * These are captured once at construction. reconnect() always dials the original peer.
     */
    private int port = -1;

    // true if the stream should be reopened on failure
    private boolean allowReconnect = false;

    /**
     * Create a new instance of this class. Default timeout of 0 ms.
     *
     * @param s the socket stream to use.
     */
    public SocketStream(final Socket s) throws SocketStreamException {
        this(s, 0);
    }

    /**
     * Create a socket based stream.
     *
     * @param s the socket to use.
     * @param sot the default timeout for blocking reads from the stream.
     */
    public SocketStream(final Socket s, final int sot) throws SocketStreamException {
        sock = s;
        // A null socket is accepted, but reconnect() then always fails with "Remote address null".
        if(s != null) {
            saddr = sock.getRemoteSocketAddress();
            addr = sock.getInetAddress();
            port = sock.getPort();
            // A failure here aborts construction with OPEN_ERROR.
            try { sock.setReuseAddress(true); }
            catch(SocketException e) {
                log.error(e.getLocalizedMessage(), e);
                throw new SocketStreamException(SocketStreamException.OPEN_ERROR, e.getLocalizedMessage());
            }
        }
        default_so_timeout = sot;
    }

    /**
     * Created lazily and reset by reconnect(). Bytes are decoded with the platform charset.
     */
    private BufferedReader getReader() throws SocketStreamException {
        if(in == null) {
            try{
                in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            }catch(IOException e) {
                throw new SocketStreamException(SocketStreamException.OPEN_ERROR);
            }
        }
        return in;
    }

    private PrintWriter getWriter() throws SocketStreamException {
        if(out == null) {
            try{
                // Autoflush only applies to println/printf/format. print() relies on checkError()
                // to flush.
                out = new PrintWriter(sock.getOutputStream(), true); // autoflush
            }catch(IOException e) {
                throw new SocketStreamException(SocketStreamException.OPEN_ERROR);
            }
        }
        return out;
    }

    /**
     * Read a line (terminated by an EOL) from a stream. Will delegate to
     * readline(int) with so_timeout.
     */
    public String readLine() throws SocketStreamException {
        return readLine(default_so_timeout);
    }

    /**
     * Read a line with a timeout specified in ms.
     */
    public String readLine(final int to) throws SocketStreamException {
        long start = System.currentTimeMillis();

        // make sure that the stream has been opened
        try {
            // If the timeout cannot be set, the read uses the socket's current timeout.
            try { sock.setSoTimeout(to); } catch (SocketException se) { }
            String line = null;
            try {
                line = getReader().readLine();
            } catch(InterruptedIOException e) {
                // Timeouts bypass the reconnect path and are classified below.
                throw e;
            } catch(IOException e) {
                if(this.allowReconnect) {
                    reconnect();
                    line = getReader().readLine();
                } else throw new SocketStreamException(SocketStreamException.SOCKET_CLOSED);
            }
            // Null means the peer closed the stream: the socket is closed, marked closed, and
            // SOCKET_CLOSED is thrown.
            if(line == null) {
                // only throw a socket closed exception if no response was detected
                try { sock.close(); } catch (SocketException e) { }
                closed = true;
                throw new SocketStreamException(SocketStreamException.SOCKET_CLOSED);
            }
            log.debug("Received `" + line + "' from " + sock.getInetAddress());
            return line;
        } catch(InterruptedIOException ie1) {
            long now = System.currentTimeMillis();
            // Same rule as readMessage: for example, with to=2000 and a failure after 2100 ms this
            // gives TIMEOUT; earlier gives INTERRUPTED.
            int err_code = ( (to == 0 || (now < (start + to))) ?
                SocketStreamException.INTERRUPTED : SocketStreamException.TIMEOUT);
            log.debug("readLine() + SocketStreamException." + err_code);
            throw new SocketStreamException(err_code);
        } catch(IOException e) {
            throw new SocketStreamException(SocketStreamException.SOCKET_CLOSED);
        } finally {
            // The default is restored only when this call changed it.
            if(to != default_so_timeout)
                try { sock.setSoTimeout(default_so_timeout); } catch (SocketException se) { }
        }
    }

    /**
     * Get the InetAddress of the remote end of the socket stream.
     */
    public InetAddress getInetAddress() { return sock.getInetAddress(); }

    /**
     * Get the port that the remote end of this stream is
     * connected to.
     */
    public int getPort() { return sock.getPort(); }

    /**
     * Serialise data to the socket stream and flush immediately.
     */
    public void print(final String data) throws SocketStreamException {

        // make sure that the stream has been opened
        log.debug("Wrote `" + data + "' to " + sock.getInetAddress());
        getWriter().print(data);
        // checkError() flushes first, so this is where write failures become visible.
        if(out.checkError()) {
            if(!allowReconnect) throw new SocketStreamException(SocketStreamException.SOCKET_CLOSED);
            reconnect();
            // The whole string is sent once more on the new connection; a second failure is final.
            getWriter().print(data);
            if(out.checkError()) throw new SocketStreamException(SocketStreamException.SOCKET_CLOSED);
        }
    }

    /**
     * @see print
     */
    public void println(final String data) throws SocketStreamException {
        print(data + "\n");
    }

    /**
     * Close the socket stream.
     */
    public synchronized void close() throws SocketStreamException {

        // closes only once, repeated close calls ignored
        if(closed) return;

        // If closing fails, closed stays false so a later close() tries again.
        try { sock.close(); } catch(IOException e) {
            throw new SocketStreamException(SocketStreamException.CLOSE_ERROR);
        }
        closed = true;
    }

    public boolean isClosed() { return closed; }

    public int getSoTimeout() { return default_so_timeout; }

    protected synchronized void reconnect() throws SocketStreamException {
        // Called by readers and writers after I/O errors; it refuses unless reconnection was
        // enabled.
        if(!allowReconnect)
            throw new SocketStreamException(SocketStreamException.OPEN_ERROR,
            "Reconnect not permitted");
        in = null;
        out = null;
        if(addr == null) throw new SocketStreamException(SocketStreamException.OPEN_ERROR,
            "Remote address null");
        // the new socket keeps the read timeout of the old one
        int to = default_so_timeout;
        // The read timeout in effect on the old socket is carried over to the new one.
        if(sock != null)
            try { to = sock.getSoTimeout(); sock.close(); } catch (Exception e) { log.error(e.getLocalizedMessage(), e); }

        // quick and dirty reconnection code
        int attempts = 2;
        int wait = 2; // seconds
        while(attempts > 0) {
            log.info("Attempting reconnect to " + addr.getHostAddress() + ":" + port);
            try {
                // a closed socket cannot be connected again
                sock = new Socket();
                sock.setSoTimeout(to);
                // connect has no connect timeout here, so an attempt may block until the platform
                // gives up.
                sock.connect(saddr);
                log.debug("Succeeded!!!");
                return;
            } catch(IOException e) {
                log.error(e.getLocalizedMessage(), e);
                log.warn("Failed. Sleep " + wait + " seconds. Attempts remaining=" + attempts);
                // Sleeps are 2 s and then 4 s, so two failed attempts take at least 6 s. On
                // interrupt the status is restored and the attempts continue.
                try { Thread.sleep(wait * 1000); } catch(InterruptedException e1) { Thread.currentThread().interrupt(); }
                attempts--; wait*=2;
            }
        }
        throw new SocketStreamException(SocketStreamException.OPEN_ERROR, "Reconnect failed");
    }

    /**
     * True if this stream should automatically reconnect
     * in situations where the stream is believed to be dead.
     */
    public boolean isAllowReconnect() { return this.allowReconnect; }
    public void setAllowReconnect(final boolean ar) { this.allowReconnect = ar; }

    public String toString() { return sock.toString(); }
}

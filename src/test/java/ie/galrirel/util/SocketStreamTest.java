/*
 * Tests SocketStream line I/O over a loopback connection, with a fresh server, client and accepted
 * peer for each test. The tests check lines in both directions and SOCKET_CLOSED for both reads
 * and writes once the far end closes. They also check that close can be repeated, that a read
 * timeout leaves the stream usable, and how a reconnecting client treats timeouts and reset
 * connections.
 */
package ie.galrirel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
public class SocketStreamTest {

    private ServerSocket server;
    private SocketStream client;
    private SocketStream peer;

    @BeforeEach
    public void connect() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        client = new SocketStream(new Socket(server.getInetAddress(), server.getLocalPort()));
        peer = new SocketStream(server.accept());
    }

    @AfterEach
    public void disconnect() throws Exception {
        client.close();
        peer.close();
        server.close();
    }

    @Test
    public void linesBothWaysThenSocketClosed() throws Exception {
        client.println("hello");
        assertEquals("hello", peer.readLine());
        peer.println("world");
        assertEquals("world", client.readLine());
        peer.close();
        // After the far end closes, readLine throws SOCKET_CLOSED instead of returning null.
        SocketStreamException e = assertThrows(SocketStreamException.class, () -> client.readLine());
        assertEquals(SocketStreamException.SOCKET_CLOSED, e.getErrorCode());
        e = assertThrows(SocketStreamException.class, () -> client.println("lost"));
        assertEquals(SocketStreamException.SOCKET_CLOSED, e.getErrorCode());
    }

    @Test
    public void closeMarksClosedOnce() throws Exception {
        client.close();
        assertTrue(client.isClosed());
        // A second close throws nothing and leaves the stream closed.
        client.close();
        assertTrue(client.isClosed());
    }

    @Test
    public void readLineTimeoutKeepsStream() throws Exception {
        SocketStreamException e = assertThrows(SocketStreamException.class,
            () -> client.readLine(200));
        assertEquals(SocketStreamException.TIMEOUT, e.getErrorCode());
        // A line sent after the timeout is still read, so TIMEOUT does not close the stream.
        peer.println("late");
        assertEquals("late", client.readLine());
    }

    // accepts the next connection and resets it after the given delay
    private Thread resetNext(final long delay) {
        Thread t = new Thread(() -> {
            try(Socket s = server.accept()) {
                Thread.sleep(delay);
                // Linger on with a zero timeout makes the close at the end of the try block send a
                // reset instead of a normal shutdown.
                s.setSoLinger(true, 0);
            } catch(Exception e) { e.printStackTrace(); }
        });
        t.start();
        return t;
    }

    @Test
    public void reconnectKeepsTimeoutAndReportsReset() throws Exception {
        client.setAllowReconnect(true);
        // The old connection is reset rather than closed normally, which sends the client down its
        // reconnect path.
        peer.sock.setSoLinger(true, 0);
        peer.close();
        // The new connection stays silent for 2000 ms, well past the 200 ms read timeout.
        Thread next = resetNext(2000);
        SocketStreamException e = assertThrows(SocketStreamException.class,
            () -> client.readLine(200));
        // TIMEOUT on the reconnected socket shows that the 200 ms timeout carries over to the new
        // connection.
        assertEquals(SocketStreamException.TIMEOUT, e.getErrorCode());
        next.join();
        next = resetNext(0);
        e = assertThrows(SocketStreamException.class, () -> client.readLine());
        // When the next accepted connection is reset at once, a blocking readLine ends in
        // SOCKET_CLOSED instead of waiting forever.
        assertEquals(SocketStreamException.SOCKET_CLOSED, e.getErrorCode());
        next.join();
    }
}

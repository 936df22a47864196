/*
 * Tests MessageSocketStream over a real loopback connection, with a fresh server, client stream
 * and accepted peer stream for each test, all closed afterwards. The tests check that each message
 * type keeps its fields in transit, that signatures survive transfer and catch later edits, that
 * bad headers and disallowed classes are refused, that reads time out, and that a client allowed
 * to reconnect reads from a new connection.
 */
package ie.galrirel.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ie.galrirel.util.SocketStreamException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test fails after 20 seconds rather than hanging on a blocked read.
 */
@Timeout(20)
public class MessageSocketStreamTest {

    private ServerSocket server;
    private MessageSocketStream client;
    /**
     * Volatile because the writer thread in reconnectReadsFromNewConnection replaces this stream,
     * and disconnect on the test thread must close the new one.
     */
    private volatile MessageSocketStream peer;

    @BeforeEach
    public void connect() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        client = new MessageSocketStream(new Socket(server.getInetAddress(), server.getLocalPort()));
        // accept returns the connection already queued by the client socket on the line above, so
        // setup does not block.
        peer = new MessageSocketStream(server.accept());
    }

    @AfterEach
    public void disconnect() throws Exception {
        client.close();
        peer.close();
        server.close();
    }

    /**
     * Sends in one direction only, client to peer, and returns the object the peer rebuilt from
     * the wire.
     */
    private AbstractMessage carry(final AbstractMessage m) throws Exception {
        client.writeMessage(m);
        return peer.readMessage();
    }

    @Test
    public void exchangeKeepsProperties() throws Exception {
        // The casts also check that the peer rebuilds the same concrete class; any other class
        // would throw ClassCastException.
        RequestMessage req = (RequestMessage)carry(new RequestMessage("news", "subscribe"));
        assertEquals("news", req.getCatalog());
        assertEquals("subscribe", req.getRequestedAction());

        ResponseMessage resp = (ResponseMessage)carry(
            new ResponseMessage(ResponseMessage.RESP_TOO_MANY, "busy"));
        assertEquals(ResponseMessage.RESP_TOO_MANY, resp.getResponseCode());
        assertEquals("busy", resp.getMessageText());

        ErrorResponseMessage err = (ErrorResponseMessage)carry(
            new ErrorResponseMessage(ErrorResponseMessage.ERR_PARSE_ERROR, "garbled"));
        assertEquals(ErrorResponseMessage.ERR_PARSE_ERROR, err.getErrorCode());
        assertEquals("garbled", err.getErrorText());

        ReleaseMessage rel = (ReleaseMessage)carry(new ReleaseMessage("news", "subscribe", true));
        assertEquals("news", rel.getCatalog());
        assertEquals("subscribe", rel.getReleasedAction());
        assertTrue(rel.isReleaseAll());
    }

    @Test
    public void signatureSurvivesExchangeAndCatchesChanges() throws Exception {
        RequestMessage req = new RequestMessage("news", "subscribe");
        // An unsigned message fails verify, so verify returns true only after sign.
        assertFalse(req.verify());
        req.sign();
        RequestMessage got = (RequestMessage)carry(req);
        assertTrue(got.verify());
        // Changing the catalog after transfer breaks verification, which shows the signature
        // covers the catalog.
        got.setCatalog("sport");
        assertFalse(got.verify());
    }

    @Test
    public void refusesBadPreambleAndForeignClass() throws Exception {
        // A first line that is not a content-length header gives INTERRUPTED, and the verbose
        // message quotes the bad text.
        client.print("hello\n");
        SocketStreamException e = assertThrows(SocketStreamException.class, () -> peer.readMessage());
        assertEquals(SocketStreamException.INTERRUPTED, e.getErrorCode());
        assertTrue(e.getVerboseMessage().contains("hello"));
        // A negative length is also INTERRUPTED, and the stream stays open for the next read.
        client.print(MessageSocketStream.CONTENT_LENGTH + "-1\n");
        e = assertThrows(SocketStreamException.class, () -> peer.readMessage());
        assertEquals(SocketStreamException.INTERRUPTED, e.getErrorCode());

        String doc = "<java><object class=\"java.lang.ProcessBuilder\"/></java>";
        // The document is plain ASCII, so its character count equals the byte length announced in
        // the header.
        client.print(MessageSocketStream.CONTENT_LENGTH + doc.length() + "\n" + doc);
        e = assertThrows(SocketStreamException.class, () -> peer.readMessage());
        // Unlike a bad header, a document naming a refused class closes the stream and reports
        // SOCKET_CLOSED.
        assertEquals(SocketStreamException.SOCKET_CLOSED, e.getErrorCode());
        assertTrue(peer.isClosed());
    }

    @Test
    public void readMessageTimesOut() throws Exception {
        // With nothing sent, the 200 ms read ends in TIMEOUT.
        SocketStreamException e = assertThrows(SocketStreamException.class,
            () -> peer.readMessage(200));
        assertEquals(SocketStreamException.TIMEOUT, e.getErrorCode());
        // A header announcing 10 bytes with no body after it also times out, so the timeout covers
        // the body read as well.
        client.print(MessageSocketStream.CONTENT_LENGTH + "10\n");
        e = assertThrows(SocketStreamException.class, () -> peer.readMessage(200));
        assertEquals(SocketStreamException.TIMEOUT, e.getErrorCode());
    }

    @Test
    public void reconnectReadsFromNewConnection() throws Exception {
        client.setAllowReconnect(true);
        // Closing the peer drops the client's connection; with reconnect allowed, the client must
        // dial the same server again.
        peer.close();
        Thread writer = new Thread(() -> {
            try {
                // The new peer is accepted on the same listening socket, so the reconnect goes to
                // the original address and port.
                peer = new MessageSocketStream(server.accept());
                peer.writeMessage(new RequestMessage("news", "again"));
            } catch(Exception e) { e.printStackTrace(); }
        });
        writer.start();
        RequestMessage m = (RequestMessage)client.readMessage();
        assertEquals("again", m.getRequestedAction());
        writer.join();
    }
}

/*
 * Runs both ends of a signed message exchange on the loopback address within one process. A peer
 * thread accepts one connection and loops reading messages, answering each with a signed
 * ResponseMessage when its signature verifies and an ErrorResponseMessage otherwise. The main
 * thread connects, signs and sends a request and a release built from the two arguments, and
 * prints each reply. Closing the client ends the peer loop through SocketStreamException, and main
 * then joins the peer before closing the server.
 */
package ie.galrirel.example;

import ie.galrirel.message.AbstractMessage;
import ie.galrirel.message.ErrorResponseMessage;
import ie.galrirel.message.MessageSocketStream;
import ie.galrirel.message.ReleaseMessage;
import ie.galrirel.message.RequestMessage;
import ie.galrirel.message.ResponseMessage;
import ie.galrirel.util.SocketStreamException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Plays both ends of an exchange on the loopback address: a peer thread
 * answers each message, the client sends a signed request and release.
 * Usage: Example CATALOG ACTION
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Port 0 takes any free port, and binding to loopback keeps the listener off other
        // interfaces.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread peer = new Thread(() -> answer(server));
        peer.start();

        MessageSocketStream client = new MessageSocketStream(
            new Socket(server.getInetAddress(), server.getLocalPort()));
        AbstractMessage[] messages = {
            new RequestMessage(args[0], args[1]), new ReleaseMessage(args[0], args[1], false) };
        for(AbstractMessage m : messages) {
            m.sign();
            client.writeMessage(m);
            // readMessage blocks until the peer answers, so each write is paired with exactly one
            // reply.
            System.out.println(m.getMessageType() + " -> " + client.readMessage());
        }
        client.close();
        peer.join();
        server.close();
    }

    private static void answer(final ServerSocket server) {
        try {
            MessageSocketStream peer = new MessageSocketStream(server.accept());
            // The loop has no exit condition; only an exception thrown by readMessage or
            // writeMessage ends it.
            while(true) {
                AbstractMessage m = peer.readMessage();
                AbstractMessage answer = m.verify() ?
                    new ResponseMessage(ResponseMessage.RESP_OK, "OK " + m.getMessageType()) :
                    new ErrorResponseMessage(ErrorResponseMessage.ERR_REQUEST_DENIED, "Bad signature");
                answer.sign();
                peer.writeMessage(answer);
            }
        } catch(SocketStreamException e) {
            // the client closed the connection
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
}

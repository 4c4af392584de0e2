// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.tcp;

import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;
import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.api.MessageReceiver;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local TCP server engines connect back to (tcp://127.0.0.1:PORT/?spawnId=ID). A client first
 * writes its spawn id (writeUTF), then serialized Messages both ways. Each client's messages go to
 * the MessageReceiver registered under its id; a client with no receiver is turned away.
 */
public class SocketServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(SocketServer.class.getName());
    private static final SocketServer INSTANCE = new SocketServer();

    private final Map<String, MessageReceiver> receivers = new ConcurrentHashMap<>();
    private final Map<String, ObjectOutputStream> clients = new ConcurrentHashMap<>();
    private ServerSocket serverSocket;

    public static SocketServer getInstance() {
        return INSTANCE;
    }

    /**
     * Listens on 127.0.0.1, any free port; does nothing once started.
     */
    public synchronized void start() throws IOException {
        if (this.serverSocket == null) {
            this.serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            startThread(this::acceptClients, "socket-server");
        }
    }

    public synchronized int getPort() {
        return this.serverSocket.getLocalPort();
    }

    public void register(String clientId, MessageReceiver receiver) {
        this.receivers.put(clientId, receiver);
    }

    public void unregister(String clientId) {
        this.receivers.remove(clientId);
    }

    public void sendMessageToClient(String clientId, Message message) throws IOException, MessageProcessingException {
        ObjectOutputStream out = this.clients.get(clientId);
        if (out == null) {
            throw new MessageProcessingException("No client connected with id " + clientId);
        }
        write(out, message);
    }

    private static void write(ObjectOutputStream out, Message message) throws IOException {
        synchronized (out) {
            out.writeObject(message);
            out.reset();
            out.flush();
        }
    }

    private static void startThread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptClients() {
        try {
            while (true) {
                Socket socket = this.serverSocket.accept();
                startThread(() -> serve(socket), "socket-client");
            }
        } catch (IOException e) {
            LOGGER.log(Level.ERROR, e, "Socket server stopped");
        }
    }

    private void serve(Socket socket) {
        String id = null;
        MessageReceiver receiver = null;
        ObjectOutputStream out = null;
        boolean expected = false;
        try (socket) {
            out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            id = in.readUTF();
            receiver = this.receivers.get(id);
            if (receiver == null) {
                LOGGER.log(Level.WARNING, "No process waits for client " + id);
                return;
            }
            this.clients.put(id, out);
            receiver.connectionStarted();
            ObjectOutputStream replies = out;
            while (true) {
                receiver.messageReceived((Message) in.readObject(), m -> write(replies, m));
            }
        } catch (EOFException e) {
            expected = true;
        } catch (IOException | ClassNotFoundException e) {
            LOGGER.log(Level.WARNING, "Connection of client " + id + " lost: " + e);
        } finally {
            if (receiver != null) {
                this.clients.remove(id, out);
                receiver.connectionEnded(expected);
            }
        }
    }
}

/*
 * Listens on a TCP port and serves each accepted connection with a fresh handler running on its
 * own daemon thread. start binds the socket and launches the accept loop. Each handler is created
 * by reflection, added as a child service, then served and removed when it finishes. stop closes
 * the listening socket to end the loop, closes each live connection through its handler, then lets
 * ThreadServer interrupt the threads. createSSLSocket lets a handler layer TLS over its own
 * connection using a key store that is loaded once, on first use.
 */
package SK.almevik.dwarf.tcpip;

import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.thread.ThreadServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * A TCP/IP server: it listens on a port and hands each accepted connection
 * to a new {@link TCPHandler} of the handler class, run on its own thread.
 */
public class TCPIPServer extends ThreadServer {

    private int port;

    private File keyStore;

    /**
     * With no password set, the key store is loaded with an empty char array.
     */
    private String keyStorePassword = "";

    private Class handlerClass;

    private ServerSocket serverSocket;

    private SSLSocketFactory sslFactory;

    /**
     * Numbers the handlers; only the accept thread increments it, so the first connection gets
     * suffix 1.
     */
    private int connections;

    public TCPIPServer(String name) {
        super(name);
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setKeyStore(File keyStore) {
        this.keyStore = keyStore;
    }

    public void setKeyStorePassword(String password) {
        keyStorePassword = password;
    }

    /**
     * Sets the class of the connection handlers; it must extend
     * {@link TCPHandler} and have a public <code>(String name)</code> constructor.
     */
    public void setHandlerClass(Class handlerClass) {
        this.handlerClass = handlerClass;
    }

    /**
     * Returns true if a key store is configured for TLS.
     */
    public boolean isSSLConfigured() {
        return keyStore != null;
    }

    /**
     * Layers TLS from the key store over an accepted socket.
     */
    public Socket createSSLSocket(Socket socket, boolean autoClose) throws IOException {
        // The factory is built lazily under the lock, so concurrent first calls load the key store
        // only once.
        synchronized (this) {
            if (sslFactory == null) {
                try {
                    char[] password = keyStorePassword.toCharArray();
                    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                    InputStream in = new FileInputStream(keyStore);
                    try {
                        ks.load(in, password);
                    } finally {
                        in.close();
                    }
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                            KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(ks, password);
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(kmf.getKeyManagers(), null, null);
                    sslFactory = context.getSocketFactory();
                } catch (IOException e) {
                    // I/O errors such as a missing key store file pass through unchanged; key
                    // store and TLS setup errors are wrapped as IOException.
                    throw e;
                } catch (Exception e) {
                    throw new IOException("Error while loading key store: " + e.getMessage(), e);
                }
            }
        }
        // TLS is layered over the already connected socket using the peer's address and port;
        // autoClose decides whether closing the TLS socket also closes the plain one.
        return sslFactory.createSocket(socket, socket.getInetAddress().getHostAddress(),
                socket.getPort(), autoClose);
    }

    public void start() throws ServiceException {
        try {
            // Binding comes before super.start, so a port already in use makes start fail with a
            // ServiceException.
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            throw new ServiceException("Cannot listen on port " + port, e);
        }
        super.start();
        log(LOG_INFO, "Listening on port " + port);
        startThread(new Runnable() {
            public void run() {
                accept();
            }
        }, getName());
    }

    private void accept() {
        // stop ends this loop by closing the socket; the pending accept then throws, and the
        // isClosed check keeps that out of the error log.
        while (!serverSocket.isClosed()) {
            final Socket socket;
            final TCPHandler handler;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    log(LOG_ERROR, "Error while accepting connection", e);
                }
                // Continuing re-tests isClosed, so a transient accept error does not stop the
                // server.
                continue;
            }
            try {
                // The handler's name is the server name plus the counter, e.g. "smtp-3" for the
                // third connection.
                handler = (TCPHandler)handlerClass.getConstructor(new Class[] { String.class })
                        .newInstance(new Object[] { getName() + "-" + (++connections) });
                // The handler becomes a child before init, so stop can find it while it is
                // serving.
                addService(handler);
                handler.init(this);
            } catch (Exception e) {
                log(LOG_ERROR, "Error while creating connection handler", e);
                // Without a handler nothing would serve or close the accepted socket, so it is
                // closed here.
                try {
                    socket.close();
                } catch (IOException ne) {
                    // Ignore
                }
                continue;
            }
            startThread(new Runnable() {
                public void run() {
                    try {
                        handler.serve(socket);
                    } finally {
                        // Removal is in a finally block, so a handler leaves the tree even if
                        // serve throws.
                        removeService(handler);
                    }
                }
            }, handler.getName());
        }
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            // Ignore
        }
        // These are the handlers still serving; closing their sockets makes their blocked reads
        // fail before super.stop interrupts the threads.
        List handlers = getServices(TCPHandler.class);
        for (int i = 0; i < handlers.size(); i++) {
            ((TCPHandler)handlers.get(i)).finish();
        }
        super.stop();
    }
}

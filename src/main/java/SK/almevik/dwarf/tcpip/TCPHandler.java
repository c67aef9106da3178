package SK.almevik.dwarf.tcpip;

import SK.almevik.dwarf.GenericService;

import java.io.IOException;
import java.net.Socket;

/**
 * Handles one connection accepted by a {@link TCPIPServer}. It is in
 * state 2 while the connection is served.
 */
public abstract class TCPHandler extends GenericService {

    private Socket socket;

    public TCPHandler(String name) {
        super(name);
    }

    /**
     * Serves the connection; the socket is closed afterwards.
     */
    protected abstract void handle(Socket socket);

    /**
     * Called when the server stops: closes the connection.
     */
    protected void finish() {
        try {
            Socket s = socket;
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // Ignore
        }
    }

    void serve(Socket socket) {
        this.socket = socket;
        setState(2);
        try {
            handle(socket);
        } finally {
            setState(1);
            try {
                socket.close();
            } catch (IOException e) {
                // Ignore
            }
            this.socket = null;
        }
    }
}

package SK.almevik.dwarf.thread;

import SK.almevik.dwarf.GenericServer;

import java.util.ArrayList;
import java.util.List;

/**
 * A server that owns worker threads; they are interrupted when it stops.
 */
public class ThreadServer extends GenericServer {

    private List threads = new ArrayList();

    public ThreadServer(String name) {
        super(name);
    }

    /**
     * Runs a task on a new daemon thread owned by this server.
     * @return the started thread
     */
    protected Thread startThread(final Runnable task, String name) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    synchronized (threads) {
                        threads.remove(Thread.currentThread());
                    }
                }
            }
        }, name);
        thread.setDaemon(true);
        synchronized (threads) {
            threads.add(thread);
        }
        thread.start();
        return thread;
    }

    public void stop() {
        super.stop();
        synchronized (threads) {
            for (int i = 0; i < threads.size(); i++) {
                ((Thread)threads.get(i)).interrupt();
            }
        }
    }
}

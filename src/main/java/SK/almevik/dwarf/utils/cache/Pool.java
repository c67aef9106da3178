package SK.almevik.dwarf.utils.cache;

import SK.almevik.dwarf.GenericService;

import java.util.LinkedList;

/**
 * A service pooling reusable objects, at most <code>size</code> of them.
 * When the pool stops, each pooled object is invalidated.
 */
public class Pool extends GenericService {

    private int size = 10;

    private LinkedList objects = new LinkedList();

    public Pool(String name) {
        super(name);
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Takes an object out of the pool.
     * @return a pooled object, or <code>null</code> if the pool is empty
     */
    public synchronized Cacheable get() {
        return objects.isEmpty() ? null : (Cacheable)objects.removeFirst();
    }

    /**
     * Puts an object into the pool.
     * @return false if the pool is full and the object was not taken
     */
    public synchronized boolean put(Cacheable object) {
        if (objects.size() >= size) {
            return false;
        }
        objects.addLast(object);
        return true;
    }

    public void stop() {
        synchronized (this) {
            while (!objects.isEmpty()) {
                ((Cacheable)objects.removeFirst()).handleCacheEvent(Cacheable.CacheEvent.INVALIDATED);
            }
        }
        super.stop();
    }
}

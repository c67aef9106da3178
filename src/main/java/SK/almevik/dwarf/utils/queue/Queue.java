package SK.almevik.dwarf.utils.queue;

/**
 * A queue of objects.
 */
public interface Queue {

    public void add(Object object);

    /**
     * Takes the next object out of the queue.
     * @return the object, or <code>null</code> if the queue is empty
     */
    public Object get();

    public void clear();
}

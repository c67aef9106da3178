package SK.almevik.dwarf.utils.queue;

import java.util.LinkedList;

/**
 * A first in, first out queue. It is not synchronized.
 */
public class FIFOQueue implements Queue {

    private LinkedList list = new LinkedList();

    public void add(Object object) {
        list.addLast(object);
    }

    public Object get() {
        return list.isEmpty() ? null : list.removeFirst();
    }

    public void clear() {
        list.clear();
    }
}

package SK.almevik.dwarf.utils.cache;

/**
 * An object kept in a {@link Pool}, told of what happens to it there.
 */
public interface Cacheable {

    /**
     * Handles an event of the pool holding this object.
     */
    public void handleCacheEvent(CacheEvent event);

    /**
     * An event of a pooled object.
     */
    public static final class CacheEvent {

        /**
         * The pool has discarded the object.
         */
        public static final CacheEvent INVALIDATED = new CacheEvent();

        private CacheEvent() {
        }
    }
}

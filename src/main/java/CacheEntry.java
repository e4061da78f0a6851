/**
 * Doubly linked list node holding a key/value pair, a hit count and a stamp.
 */
public class CacheEntry {
   public Object key;
   public Object value;
   public int hits;
   public long stamp;
   public CacheEntry prev;
   public CacheEntry next;
}

/*
 * Size-bounded cache with least-recently-used eviction and optional expiry per entry. Entries sit
 * in a Hashtable for lookup and in a doubly linked list running from oldest to newest. lookup
 * unlinks an entry and then either removes it or relinks it as newest, so every store and get
 * refreshes recency. store charges each entry a cost against maxSize and evicts from the oldest
 * end until the total fits, and get discards an entry whose expiry has passed.
 */
import java.util.Hashtable;

// Lightweight LRU cache
public class LruCache {
    private CacheEntry newest;
    private CacheEntry oldest;
    public Hashtable entries;
    private int usedSize;
    private int maxSize;
    private int defaultCost;

    public LruCache(int maxSize, int defaultCost) {
        this.maxSize = maxSize;
        this.defaultCost = defaultCost;
        this.entries = new Hashtable();
    }

    public void clear() {
        this.newest = null;
        this.oldest = null;
        this.entries.clear();
        this.usedSize = 0;
    }

    public void put(Object key, Object value) {
        // Charges a cost of 1 and passes defaultCost as the expiry period in milliseconds, so a
        // positive value makes entries expire.
        this.store(key, value, 1, this.defaultCost);
    }

    public void store(Object key, Object data, int cost, int period) {
        // lookup without remove also moves an existing entry to the newest end.
        CacheEntry entry = this.lookup(key, false);
        if (entry == null) {
            entry = new CacheEntry();
            this.entries.put(key, entry);
            if (this.newest == null) {
                this.oldest = entry;
                this.newest = entry;
            } else {
                entry.older = this.newest;
                this.newest.newer = entry;
                this.newest = entry;
            }
        } else {
            // Replacing a value first takes back its old cost, so usedSize is not counted twice.
            this.usedSize -= entry.cost;
        }
        entry.key = key;
        entry.value = data;
        entry.cost = cost;
        // A period of 0 or less means the entry never expires.
        entry.expiry = (period > 0) ? (System.currentTimeMillis() + period) : Long.MAX_VALUE;
        this.usedSize += cost;
        // Evicts oldest first; a cost above maxSize evicts every entry, the new one included, and
        // leaves usedSize at 0.
        while (this.usedSize > this.maxSize && this.oldest != null) {
            this.usedSize -= this.oldest.cost;
            this.lookup(this.oldest.key, true);
        }
    }

    public Object get(Object key) {
        CacheEntry entry = this.lookup(key, false);
        // Expired entries are removed on read and reported as null, the same as missing keys.
        if (entry != null && entry.expiry < System.currentTimeMillis()) {
            entry = null;
            this.lookup(key, true);
        }
        return (entry == null) ? null : entry.value;
    }

    private CacheEntry lookup(Object key, boolean remove) {
        CacheEntry entry = (CacheEntry)this.entries.get(key);
        if (entry != null) {
            // When the entry is at an end, the head or tail pointer moves; otherwise its two
            // neighbours are joined.
            if (entry == this.oldest) {
                this.oldest = entry.newer;
            } else {
                entry.older.newer = entry.newer;
            }
            if (entry == this.newest) {
                this.newest = entry.older;
            } else {
                entry.newer.older = entry.older;
            }
            if (remove) {
                this.entries.remove(key);
            } else {
                // Relinks the entry at the newest end; if unlinking emptied the list, the entry
                // also becomes oldest.
                if (this.newest != null) {
                    this.newest.newer = entry;
                }
                entry.newer = null;
                entry.older = this.newest;
                this.newest = entry;
                if (this.oldest == null) {
                    this.oldest = entry;
                }
            }
        }
        return entry;
    }
}

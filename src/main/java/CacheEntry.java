/**
 * Cache record holding a key, value, cost and expiry, linked to its older and newer neighbours.
 */
public class CacheEntry {
   public Object key;
   public Object value;
   public int cost;
   public long expiry;
   public CacheEntry older;
   public CacheEntry newer;
}

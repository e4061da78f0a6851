import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps one instance per name, so every lookup of the same name shares one handle.
 */
public class NamedCache {
	private static Hashtable cache = new Hashtable();
	/**
	 * The handle is created during field initialisation, before the constructor body runs
	 * load.
	 */
	public MenuModel handle = Scene2.renderer.createTexture();

    public static NamedCache getOrCreate(String name) {
        NamedCache result = (NamedCache) cache.get(name);
        if (result == null) {
            result = new NamedCache(name);
            cache.put(name, result);
        }
        return result;
    }

    private NamedCache(String name) {
        this.handle.load(name);
    }

    /**
     * Disposes every handle before the map is dropped, so the next getOrCreate builds a new entry.
     */
    public static void clearAll() {
        Enumeration enumeration = cache.elements();
        while (enumeration.hasMoreElements()) {
            ((NamedCache) enumeration.nextElement()).handle.dispose();
        }
        cache = new Hashtable();
        System.gc();
    }

    public boolean isBlended() {
        return this.handle.isBlended();
    }

}

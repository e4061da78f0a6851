/*
 * Holds one racer's profile and loads racer profiles from the /racer.txt resource. Each loader
 * finds racers by scanning the indexed "id" entries until it reaches the wanted id or a value not
 * above zero. Racer(int) reparses the file for a single racer and reads its fields from the nested
 * "racer" block at that index. loadAll reads the fields straight from the file once and keeps the
 * array in a static cache until clearCache. sortBy orders a copy of any such array.
 */
import java.util.Vector;

/**
 * Class that represents a racer
 */
public class Racer
{
    /**
     * Filled lazily by loadAll and shared by every caller; sortBy works on a copy, so this order
     * is kept.
     */
    private static Racer[] cache;

    /**
     * Set by loadAll to the number of loaded racers plus one; clearCache leaves it unchanged.
     */
    public static int       countWithPlayer;

    public int		  		racerId;
    public int              rank;
    public String           racerName;
    public int              avatar;
    public int              age;
    public int 				region;
    /**
     * Starts at 1 only for racers built with the default constructor; both loaders overwrite it
     * from the file.
     */
    public int 				licence = 1;
    public int 				salary;
    public int				money;
    public int				points;
    public String			skills;

    public int 			    reputation;

    /**
     * Returns a copy of the array sorted in descending order
     * @param param 1 sorts by reputation, 2 by money
     */
    public static Racer[] sortBy( Racer[] rcs, byte param )
    {

        // Only references are copied, so the Racer objects are shared with rcs and just their
        // order differs.
        Racer[] racers = new Racer[ rcs.length ];
        System.arraycopy( rcs, 0, racers, 0, rcs.length );

        Racer r = null;
        boolean replace = false;
        // Insertion sort by adjacent swaps: pass i moves element i+1 left past every smaller
        // value. Reputations [1,3,2] become [3,1,2] after pass 0 and [3,2,1] after pass 1. A param
        // other than 1 or 2 never swaps, so the copy comes back in input order; an empty or
        // one-element array skips the loop.
        for ( int i = 0; i < racers.length - 1; i++ ) {
            for ( int j = i; j >= 0; j-- ) {
                replace = false;
                switch ( param ) {
                    case 1: replace = racers[ j ].reputation < racers[ j + 1 ].reputation; break;
                    case 2: replace = racers[ j ].money < racers[ j + 1 ].money; break;
                }
                if ( replace ) {
                    r = racers[ j ];
                    racers[ j ] = racers[ j + 1 ];
                    racers[ j + 1 ] = r;
                }
            }
        }

        return racers;
    }

    /**
     * Constructs default racer object
     */
    public Racer()
    {
    }

    /**
     * Constructs racer object using data from resources determined by the id input parameter
     * @param id
     */
    public Racer( int id )
    {
        // parse resource
        ConfigParser cp = new ConfigParser();
        cp.load( RecordStoreUtil.loadResource( "/racer.txt", true ) );

        // find the racer with the given id
        int idx = 0;
        // The scan stops at the matching id or at the first id not above zero, leaving idx on that
        // entry.
        int rid = cp.getInt( "id", 0, idx );
        while ( rid != id && rid > 0 ) rid = cp.getInt( "id", 0, ++idx );
        if ( rid > 0 ) {
            parseRacer( cp.getBytes( "racer", idx ) );
        } else {
            // -1 marks that no entry with this id was found; the other fields keep their initial
            // values.
            racerId = -1;
        }
    }

    /**
     * Creates racer object using data that was parsed from resource file
     * @param data
     */
    private void parseRacer( byte[] data )
    {
        ConfigParser cp = new ConfigParser();
        // The nested block holds a single racer, so every field is read at index 0.
        cp.load( data );

        setFields( cp.getInt( "id", 0, 0 ),
                   cp.getString( "name", 0 ),
                   cp.getInt( "avatar", 0, 0 ),
                   cp.getInt( "age", 20, 0 ),
                   cp.getInt( "region", 0, 0 ),
                   cp.getInt( "licence", 0, 0 ),
                   cp.getInt( "salary", 0, 0 ),
                   cp.getString( "skills", 0 ),
                   cp.getInt( "reputation", 0, 0 ) );
    }

    private void setFields( int id, String name, int avatar, int age, int region, int licence, int salary, String skills, int reputation )
    {
        this.racerId = id;
        this.racerName = name;
        this.avatar = avatar;
        this.age = age;
        this.region = region;
        this.licence = licence;
        this.salary = salary;
        this.skills = skills;
        this.reputation = reputation;
    }

    public static Racer[] loadAll()
    {
        if ( cache == null ) {

            Vector racers = new Vector();
            ConfigParser cp = new ConfigParser();
            // This path uses getResource, where Racer(int) uses loadResource.
            cp.load( RecordStoreUtil.getResource( "/racer.txt" ) );
            int idx = 0;
            int id = cp.getInt( "id", 0, idx );

            Racer r;
            // An exception ends the scan early, and the racers added before it stay in the cache.
            try {
                while ( id > 0 ) {
                    r = new Racer();
                    r.setFields( cp.getInt( "id", 0, idx ),
                                 cp.getString( "name", idx ),
                                 cp.getInt( "avatar", 0, idx ),
                                 cp.getInt( "age", 20, idx ),
                                 cp.getInt( "region", 0, idx ),
                                 cp.getInt( "licence", 0, idx ),
                                 cp.getInt( "salary", 0, idx ),
                                 cp.getString( "skills", idx ),
                                 cp.getInt( "reputation", 0, idx ) );

                    racers.addElement( r );
                    id = cp.getInt( "id", 0, ++idx );
                }
            }
            catch ( Exception ex ) {}

            // idx equals the number of racers added, while countWithPlayer is one higher, for the player.
            cache = new Racer[ idx ];
            countWithPlayer = idx + 1;
            for ( int i = 0; i < idx; i++ ) {
                cache[ i ] = (Racer)racers.elementAt( i );
            }
        }
        return cache;
    }

    public static void clearCache()
    {
        // The next loadAll call rereads /racer.txt and rebuilds the array.
        cache = null;
    }

}

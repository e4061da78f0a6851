import java.util.Vector;

/**
 * Class that represents a race track
 */
public class Track
{
    //////////////////////////////////////////////////////////////////////
    // Bit flags; bit (n - 1) stands for n
    //
    public static long unlockMask = 0x10101;

    //////////////////////////////////////////////////////////////////////
    // Methods used to work with flags
    //
    public static void unlock( int trackId )         { unlockMask |= (long)(1 << (trackId - 1)); }
    /**
     * Track n maps to bit n-1, so tracks above 32 fall outside the int shift.
     */
    public static boolean isUnlocked( int trackId ) 	     { return (unlockMask & (long)(1 << (trackId - 1))) > 0; }

    public int	  		trackId;
    public String       trackName;
    public String       description;
    public int          level;
    public int          region;
    public String       resource;
    public int          group;
    public int          length;

    private static int cachedCount;

    /**
     * Constructs the track object using data from the localized track resource
     * @param num  track id
     * @param lang language index
     */
    public Track( int num, int lang )
    {
        ConfigParser cp = new ConfigParser();

        // A language index outside 0..5 loads nothing, and the id lookup below then falls to the
        // not-found branch.
        switch ( lang ) {
            case 0: cp.load( RecordStoreUtil.loadResource( "/trackEN.txt", true ) ); break;
			case 1: cp.load( RecordStoreUtil.loadResource( "/trackFR.txt", true ) ); break;
		    case 2: cp.load( RecordStoreUtil.loadResource( "/trackGE.txt", true ) ); break;
		    case 3: cp.load( RecordStoreUtil.loadResource( "/trackIT.txt", true ) ); break;
		    case 4: cp.load( RecordStoreUtil.loadResource( "/trackSP.txt", true ) ); break;
		    case 5: cp.load( RecordStoreUtil.loadResource( "/trackPT.txt", true ) ); break;
        }
        int idx = 0;
        int id = cp.getInt( "id", 0, idx );
        while ( id != num && id > 0 ) id = cp.getInt( "id", 0, ++idx );
        if ( id > 0 ) {
    		trackId = cp.getInt( "id", 0, idx );
    		trackName = cp.getString( "name", idx );
    		description = cp.getString( "description", idx );
    		level = cp.getInt( "level", 0, idx );
    		length = cp.getInt( "length", 0, idx );
    		region = cp.getInt( "region", 0, idx );
    		resource = cp.getString( "res", idx );
    		group = cp.getInt( "group", 0, idx );
        } else {
            // -1 marks a track id that was not found; the other fields keep their defaults.
            trackId = -1;
        }
    }

    /**
     * Loads track details from data stored in byte array
     * @param data   track list data
     * @param region region to filter by, 0 for all regions
     * @param lang   language index
     */
    public static Track[] loadTracks( byte[] data, byte region, int lang )
    {
        Vector ts = new Vector();
        ConfigParser cp = new ConfigParser();
        cp.load( data );

        int idx = 0;
        int id = cp.getInt( "id", 0, idx );
        int trackRegion = cp.getInt( "region", 0, idx );
        try {
            // A non-positive id ends the list; region 0 accepts every track.
            while ( id > 0 ) {
                trackRegion = cp.getInt( "region", 0, idx );
                if ( trackRegion == region || region == 0 ) {
                    ts.addElement( new Track( id, lang ) );
                }
                id = cp.getInt( "id", 0, ++idx );
            }
        }
        catch ( Exception ex ) {
        }
 
        Track[] tracks = new Track[ ts.size() ];
        for ( int i = 0; i < tracks.length; i++ ) {
            tracks[ i ] = (Track)ts.elementAt( i );
        }
        return tracks;
    }
    
    public static Track[] loadAllTracks( int lang )
    {
    	return loadTracks( RecordStoreUtil.loadResource( "/track.txt", true ), (byte)0, lang );
    }

    public static int getCachedCount()
    {
    	// Zero means not loaded yet, so the file is parsed again for as long as the stored count
    	// stays 0.
    	if ( cachedCount == 0 ) {
            ConfigParser cp = new ConfigParser();
            cp.load( RecordStoreUtil.loadResource( "/track.txt", true ) );
            cachedCount = cp.countOf( "id" );
        }
        return cachedCount;
    }
}

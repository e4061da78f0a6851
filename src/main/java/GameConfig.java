/*
 * Game configurations
 */
public class GameConfig {


    /**
     * Delay values indexed by position.
     */
    public static final int trackDelays[] = { 0, 600, 6000, 60000 };
	
	/**
	 * Two parallel rows of 19 entries: the first holds amounts, the second holds indices that
	 * appear to fall in the range of companyNames.
	 */
	public static final int[][] tradeTable={
        {800000,700000,600000,500000,400000,300000,600000,500000,400000,300000,200000,200000,400000,300000,200000,100000,100000,100000,200000},
        { 0,     4,     3,     2,     1,     0,     1,     2,     1,     0,     4,     3,     2,     1,     0,     4,     3,     2,     3},
    };    
    
    public static final String [] companyNames ={
    	"Motor Co","International Tire Co","Soft Drink Co","United Oil Co","Computer Co"
    };

    
}

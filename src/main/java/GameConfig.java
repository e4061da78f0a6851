/*
 * Game configurations
 */
public class GameConfig {


    /**
     * Reputation needed for each career licence level, ascending.
     */
    public static final int licenceThresholds[] = { 0, 600, 6000, 60000 };
	
	/**
	 * Sponsor deals by team rank 1 to 19, in two parallel rows: the first holds the sponsor money,
	 * the second the sponsor's index into companyNames.
	 */
	public static final int[][] sponsorTable={
        {800000,700000,600000,500000,400000,300000,600000,500000,400000,300000,200000,200000,400000,300000,200000,100000,100000,100000,200000},
        { 0,     4,     3,     2,     1,     0,     1,     2,     1,     0,     4,     3,     2,     1,     0,     4,     3,     2,     3},
    };    
    
    public static final String [] companyNames ={
    	"Motor Co","International Tire Co","Soft Drink Co","United Oil Co","Computer Co"
    };

    
}

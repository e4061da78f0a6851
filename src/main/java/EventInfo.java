public class EventInfo {
	
	// Event data cache.
	public int eventId;
	public int conditionId;
	public int awardId;
	public int trackId;
	public int regionId;
	public int slots[];
	public int eventLength;
	private static int cachedEventCount;
	
	
	/**
	 * Constructor.
	 */
	public EventInfo() {}
	
	
	/**
	 * Load event structure from the event config.
	 */
	public EventInfo(int eventId) {
	
		// Load config list and find the event id.
		ConfigParser configParser = new ConfigParser();
		configParser.load(RecordStoreUtil.loadResource("/event.txt", true));
		int index = 0;
		int i = configParser.getInt("id", 0, index);
		// The search stops on a matching id or at the first id of zero or less; each step parses a
		// further entry index.
		while (i != eventId && i > 0) {
			index ++;
			i = configParser.getInt("id", 0, index);
		}
		
		// Cache event properties.
		if (i > 0) {
			loadFields(configParser.getBytes("event", index));
		} else {
			this.eventId = -1;
		}
	}
	
	
	/**
	 * Load the event fields from parsed config rows.
	 */
	private void loadFields(byte[] rows) {
		
		// Cache event id and property fields.
		ConfigParser fieldParsed = new ConfigParser();
		fieldParsed.load(rows);
		eventId = fieldParsed.getInt("id", 0, 0);
		regionId = fieldParsed.getInt("region", 0, 0);
		trackId = fieldParsed.getInt("track", 0, 0);
		conditionId = fieldParsed.getInt("condition", 0, 0);
		awardId = fieldParsed.getInt("award", 0, 0);
		eventLength = fieldParsed.getInt("length", 0, 0);
	}
	
	
	/**
	 * Counts the "event" entries of the event config and caches the count. The last event, whose id
	 * is the count, is the playoff's.
	 */
	public static int countEvents() {
		// Zero marks the count as not loaded yet, so a count of 0 is read from the file
		// again on every call.
		if (cachedEventCount == 0) {
			ConfigParser configParser = new ConfigParser();
			configParser.load(RecordStoreUtil.loadResource("/event.txt", true));
			cachedEventCount = configParser.countOf("event");
		}
		return cachedEventCount;
	}
}

/**
 * Reads /level.txt when constructed, splits its "level" entry on commas with trimming, and parses
 * each token with Integer.parseInt into levelValues, so a non-numeric token throws
 * NumberFormatException; the other fields carry no logic here.
 */
public final class LevelData
{
	public int currentLevel;
	public boolean originalMuted;
	public boolean soundOn;
	public boolean quickRace;
	public boolean finished;

	public boolean tipsOn = true;

	public static int language;

	/** Values parsed from the "level" entry of /level.txt. */
	public int[] levelValues;

	public LevelData()
	{
		ConfigParser cp = new ConfigParser();
		cp.load(RecordStoreUtil.loadResource("/level.txt", true));
		// Comma-separated level values
		final String raw = cp.getString("level", 0);

		final String[] tokens = StringUtils.splitTrimmed(raw, ',');
		levelValues = new int[tokens.length];
		for (int i = 0; i < tokens.length; i++)
		{
			levelValues[i] = Integer.parseInt(tokens[i]);
		}
	}
}

/**
 * One pending purchase of the player's own team: its cost, its kind (1 car, 2 team name, 3 level,
 * 4 racer) and its value as text.
 */
public class Slot
{
	/**
	 * Every field is set only by the constructor.
	 */
	public int cost;
	public byte kind;
	public String value;

	public Slot(int cost, byte kind, String value)
	{
		this.cost = cost;
		this.kind = kind;
		this.value = value;
	}
}

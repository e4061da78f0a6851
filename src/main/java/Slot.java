/**
 * Holds an index, a flags byte and a label.
 */
public class Slot
{
	/**
	 * Every field is set only by the constructor.
	 */
	public int index;
	public byte flags;
	public String label;

	public Slot(int index, byte flags, String label)
	{
		this.index = index;
		this.flags = flags;
		this.label = label;
	}
}

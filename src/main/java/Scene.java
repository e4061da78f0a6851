/**
 * Callbacks used to fill a scene with track data, entities and a selectable list of names.
 */
public interface Scene {
	
	public void setMessage(String str);

	public void show();

	public void setTrackData(short[] lastSet, short[] segment, int[] color);

	public void addEntity(NamedCache cache);
	
	public void setSelection(int index);
	
	public String[] getNames();
	
	public int getCount();
	
}

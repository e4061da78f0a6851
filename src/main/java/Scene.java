/**
 * One mesh part: loaded by name, then given its vertices, a texture and a blend mode.
 */
public interface Scene {
	
	public void load(String name);

	public void release();

	public void setMesh(short[] vertexData, short[] uvData, int[] indices);

	public void setTexture(NamedCache texture);
	
	public void setBlendMode(int mode);
	
	public String[] getExtensions();
	
	public int getRadius();
	
}

/**
 * A texture handle: loads a texture by name and frees it again
 */
public interface MenuModel
{
	/**
	 * Loads the texture with the given resource name
	 * @param name - resource name without extension
	 */
	public void load( String name );

	/**
	 * Frees the loaded texture
	 */
	public void dispose();

	/**
	 * Returns the file extensions tried when loading
	 * @return String array with the extensions
	 */
	public String[] getExtensions();

	/**
	 * Returns whether models with this texture are drawn blended
	 * @return true if the texture is blended, or false otherwise
	 */
	public boolean isBlended();

}

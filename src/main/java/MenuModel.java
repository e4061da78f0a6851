/**
 * Interface with methods used to display menu content
 */
public interface MenuModel
{
	/**
	 * Loads correct string array depending on passed code
	 * @param value - menu code
	 */
	public void setSelection( String value );

	/**
	 * Reset menu contents
	 */
	public void reset();

	/**
	 * Returns string array containing content of current menu
	 * @return String array with menu items
	 */
	public String[] getOptions();

	/**
	 * Returns state of the menu. Active means that the menu is currently shown
	 * on screen, and inactive means that menu is not showed on screen
	 * @return true if menu is active, or false otherwise
	 */
	public boolean isActive();

}

package rc.letshow.api.model;

/**
 * One row of the main menu: its id, its title and its icon. checked marks the selected row.
 */
public class MenuItemInfo {
	public int id;
	public String tag;
	public int iconRes;
	public boolean checked;

	public MenuItemInfo(int id, String tag, int iconRes) {
		this.id = id;
		this.tag = tag;
		this.iconRes = iconRes;
	}
}

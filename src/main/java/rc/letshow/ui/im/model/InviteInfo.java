package rc.letshow.ui.im.model;

import java.io.Serializable;

/**
 * One friend search result. Serializable because IntentHelper.startValidateActivity passes it in
 * an Intent.
 */
public class InviteInfo implements Serializable {

	public int uid;
	public String account;
	public String nick;
	/**
	 * True when the user is already a friend.
	 */
	public boolean isAccept;
}

/*
 * Plain holder for one friend request; FriendReqXmlTask fills uid and isAccept after parsing.
 */
package rc.letshow.ui.im.model;

public class FriendRequestInfo {

	public String extra;
	public String accountto;
	public String nickto;
	public String account;
	public String nick;
	public String type;
	public int uid;
	public boolean isAccept;
}

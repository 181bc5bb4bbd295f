/*
 * Declares the IM operations: login and relogin with a callback listener, logout, text messaging,
 * ping and friend management.
 */
package rc.letshow.api.services;

import rc.letshow.protocol.ImListener;

public interface ImApi {
	public void login(long uid, ImListener listener);
	public void relogin(long uid, ImListener listener);
	public void logout();
	public void sendTextMessage(long friendUid, long msgID, String msg);
	public void ping();
	public void replyFriendRequest(long fromUid, boolean bAgree);
	public void addFriend(long toUid, String toAccount, String toNick, String myAccount, String myNick, String strInfo);
	public void removeFriend(long friendUid);
}

package rc.letshow.ui.im.model;

/**
 * One raw friend request as it came from the IM server: the sender's uid and its xml, which
 * FriendReqXmlTask parses into FriendRequestInfo rows.
 */
public class OriReqInfo {

	public int uid;
	public String xmlString;

	public OriReqInfo(int uid, String xmlString) {
		this.uid = uid;
		this.xmlString = xmlString;
	}
}

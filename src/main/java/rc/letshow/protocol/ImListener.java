package rc.letshow.protocol;

/**
 * 即时通信事件回调接口
 *
 */
public interface ImListener {

	/**
	 * Implementations are handed to RCNative.imlogin or RCNative.imrelogin, which take this
	 * interface as their callback.
	 */
	void onContected();

	void onTimeout();

	/**
	 * 文本消息发送成功
	 * 
	 * @param sid
	 */
	void onTextMessageSent(long sid);

	/**
	 * 接收邀请消息
	 * 
	 * @param roomId
	 * @param msg
	 */
	void onInviteMessage(long roomId, String msg);

	void onTextMessage(long sid, String body);

	/**
	 * @brief 用户上线通知
	 * @param sid
	 *            用户ID
	 */
	void onFriendOnline(long sid);

	/**
	 * @brief 用户不在线通知
	 * @param sid
	 *            用户ID
	 */
	void onFriendOffline(long sid);

	/**
	 * @brief 好友信息请求回调
	 * @param sid
	 *            用户ID
	 * @param name
	 */
	void onFriendRequest(long sid, String name);

	/**
	 * @brief 好友信息请求回复回调
	 * @param sid
	 *            用户ID
	 * @param result
	 */
	void onFriendRequestReply(long sid, int result);

	/**
	 * @brief 删除好友回调
	 * @param sid
	 */
	void onFriendRemove(long sid);

	/**
	 * @brief 添加好友回调
	 * @param sid
	 */
	void onFriendAdd(long sid);

	/**
	 * @brief 获取好友列表
	 * @param srcId
	 * @param start
	 * @param end
	 * @param contact
	 */
	void onContactList(long srcId, int start, int end, String contact);

}

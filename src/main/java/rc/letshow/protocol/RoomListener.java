package rc.letshow.protocol;

/**
 * 房间信息回调接口
 */
public interface RoomListener {

	/**
	 * These are the values passed as state to onReconnectRoom. Interface fields are implicitly
	 * public static final, so implementers can use them unqualified. The listener itself is
	 * registered through RCNative.setRoomListener.
	 */
	int RECONNECT_START = 0;
	int RECONNECT_FINISH = 1;

	/**
	 * @brief 网络连接断开
	 */
	void onClose();

	/**
	 * @param state
	 *            {@link #RECONNECT_START} 或 {@link #RECONNECT_FINISH}
	 */
	void onReconnectRoom(final int state);

	/**
	 * @brief 主动加入房间回调
	 * @param result
	 *            非0则房间加入失败
	 */
	void onJoinRoom(int result);
	
	/**
	 * 被踢接收回调
	 * @param userId
	 * @param accountTo
	 */
	void onUserKickOff(long userId, long accountTo);

	/**
	 * @brief 离开房间回调
	 * @param result
	 */
	void onLeaveRoom(int result);

	/**
	 * @brief 房间用户信息回调
	 * @param accountTo
	 *            接收者ID
	 * @param account
	 *            用户信息
	 * @param result
	 * @param pos
	 */
	void onUserInit(long accountTo, String account, int result, int pos);

	/**
	 * @brief 用户加入通知
	 * @param account
	 *            加入者ID
	 * @param userName
	 *            用户名
	 * @param photoUrl
	 * @param pos
	 *            加入者的坐标
	 */
	void onUserJoin(long account, String userName, int photoUrl, int pos);

	/**
	 * @brief 用户从房间中离开通知
	 * @param account
	 *            离开者的ID
	 */
	void onUserLeave(long account);

	/**
	 * @brief 解除禁言通知
	 * @param senderId
	 *            操作的人
	 * @param onEnableId
	 *            被解除禁言的人
	 */
	void onEnableText(long senderId, long onEnableId);

	/**
	 * @brief 禁言通知
	 * @param senderId
	 *            操作的人
	 * @param onDisableId
	 *            被禁言的人
	 */
	void onDisableText(long senderId, long onDisableId);

	/**
	 * @brief 添加管理员
	 * @param firstAccount
	 *            待加为管理员的用户id
	 */
	void onAddManager(long firstAccount);

	/**
	 * @brief 移除管理员
	 * @param firstAccount
	 *            被移除管理员的用户id
	 */
	void onRemoveManager(long firstAccount);

	/**
	 * @brief 房间聊天回调
	 * @param sid
	 * @param accountTo
	 * @param userName
	 *            用户名
	 * @param senderId
	 * @param isAdmin
	 *            是否为管理员
	 * @param body
	 *            聊天内容
	 * @param receiverId
	 */
	void onTextChat(long sid, long accountTo, String userName, long senderId, long isAdmin, String body, long receiverId);

	/**
	 * @brief 插件监听回调
	 * @param pluginId
	 * @param params
	 */
	void onPluginResponse(int pluginId, String params);
}

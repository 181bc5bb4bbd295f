package rc.letshow.protocol;

/**
 * The instance is given once to RCNative.init. Both loginByAccount and loginByToken report their
 * outcome through onLogin rather than by a return value.
 */
public interface LoginListener {
	/**
	 * @brief 登录回调，注意数据与IM登录不同
	 * @param result
	 *            登录结果
	 */
	public void onLogin(int result);

	/**
	 * @brief 登录回调
	 * @param sid
	 *            用户ID
	 * @param token
	 * @param contact
	 *            返回用户扩展信息
	 */
	void onGetToken(long sid, String token, String contact);

	/**
	 * @brief 获取id
	 * @param sid
	 * 			user id
	 */
	void onGetUid(long sid);

	/**
	 * @brief 被后台踢下来的回调
	 */
	void onKickOff();

	/**
	 * @brief 不等待库验证，用户认为已经登录了。以后的网络交互是否能够成功，认为后果自负。
	 */
	void onRestoreLogined();

	/**
	 * @brief 尝试登录库
	 * @param result
	 *            尝试结果
	 */
	void onTryRestoreLogin(int result);

	/**
	 * @brief 库连接断开
	 * @param reason
	 *            断开原因
	 */
	void onClose(int reason);

	/**
	 * @brief 库部分信息推送
	 * @param sid
	 * @param info
	 */
	void onNotification(long sid, String info);
}

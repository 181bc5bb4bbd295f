/*
 * Declares the login service contract: account, token and guest logins, IM login, logout, and
 * queries for the current mode and state. Listeners are supplied through setListener and
 * setImListener.
 */
package rc.letshow.api.services;

import rc.letshow.protocol.ImListener;
import rc.letshow.protocol.LoginListener;

public interface LoginApi {
	/**
	 * Mode codes returned by getLoginMode. MODE_UNKNOW is -1, so it differs from the three real
	 * modes, numbered 0 to 2.
	 */
	public static final int MODE_UNKNOW = -1;
	public static final int MODE_ACCOUNT = 0;
	public static final int MODE_TOKEN = 1;
	public static final int MODE_ANONIMOUSE = 2;

	/**
	 * State codes for getLoginState, numbered 1 to 6, so none of them is 0.
	 */
	public static final int STATE_NO_LOGIN = 1;
	public static final int STATE_LOGINING = 2;
	public static final int STATE_LOGIN_RESTORING = 3;
	public static final int STATE_LOGIN_BROKEN = 4;
	public static final int STATE_LOGINED = 5;
	public static final int STATE_LOGOUT = 6;
	public TokenInfo getTokenInfo();
	public void setListener(LoginListener listener);
	public void setImListener(ImListener listener);
	public void loginByAccount(String name, String password);
	public void loginByToken(long uid, String token);
	public void loginByGuest(String guestId);
	public void loginIm();
	public void logout();
	public int getLoginMode();
	public int getLoginState();
	/**
	 * @return true:访客 false:不是访客
	 */
	public boolean isGuestMode();
	/**
	 * @return true:fb登录 false:不是fb登录
	 */
	public boolean isFbMode();
}

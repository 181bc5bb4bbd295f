/*
 * Holds per-client state: login flags, token, device id, region, own profile, saved accounts, face
 * list and local config data, plus the Application reference, which getApp returns only after
 * setApp has set it.
 */
package rc.letshow.api.model.client;

import android.app.Application;

import rc.letshow.api.model.config.LocalConfigData;
import rc.letshow.api.model.face.FaceList;
import rc.letshow.api.model.login.LoginAccountList;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.ui.model.PersonInfo;

public class ClientDataInfo {

	public int loginState;
	public Boolean bGetAccount;
	public TokenInfo tokenInfo;
	public String deviceId;// 设备号
	public String fbToken;//记录配置的token信息
	public     int region;//地域
	
	/**
	 * Starts with loginState and region at 1, no account fetched, an empty TokenInfo and an empty
	 * device id; fbToken stays null until assigned.
	 */
	public ClientDataInfo()
	{
		loginState = 1;
		bGetAccount = false;
		tokenInfo = new TokenInfo();
		deviceId = "";
		region = 1;
	}
	//我自己的用户信息
	protected PersonInfo  mySelftInfo= new PersonInfo() ;
	private LoginAccountList m_accoutnList = new LoginAccountList();
	private FaceList m_faceList = new FaceList();
	public LocalConfigData mConfigData = new LocalConfigData();
	public LoginAccountList getLoginAccountList() {
		return m_accoutnList;
	}
	
	//应用
	private Application m_application;
	/**
	 * Stores the Application; getApp returns null until this has been called.
	 */
	public void setApp(Application app) {
		m_application = app;
	}
	public Application getApp() {
		return m_application;
	}
	
	public FaceList getFaceList() {
		return m_faceList;
	}
	
	public LocalConfigData getConfigData() {
		return mConfigData;
	}
}

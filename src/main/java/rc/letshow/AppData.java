/*
 * Holds process-wide app state in a single, eagerly created instance: version info, holders for
 * show, channel and client data created once in the constructor, and a network-connected flag.
 * Callers reach it through getInstance. The version info keeps its default values until init runs
 * with a Context.
 */
package rc.letshow;

import android.content.Context;
import android.content.pm.PackageInfo;

import rc.letshow.api.model.VersionInfo;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.client.ClientDataInfo;
import rc.letshow.api.model.gift.ShowDataInfo;

public class  AppData {
	public  int  count   = 0;
	private VersionInfo versionInfo = new VersionInfo();
	private boolean   m_bNetworkConnect = false;
	
	private ShowDataInfo m_showDataInfo;
	private ChannelDataInfo m_channelDataInfo;
	private ClientDataInfo m_clientDataInfo;

	
	private static AppData m_instance = new AppData();
	
	private AppData() {
		m_showDataInfo = new ShowDataInfo();
		m_channelDataInfo = new ChannelDataInfo();
		m_clientDataInfo = new ClientDataInfo();
	}

	public void init(Context c){
		try {
			// Any lookup failure is swallowed, leaving versionInfo with whatever values it already
			// held.
			PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			versionInfo.setVersionCode(pi.versionCode);
			versionInfo.setVersionName(pi.versionName);
		} catch (Exception e) {
		}	
	}

	
	public ShowDataInfo getShowData(){
		return m_showDataInfo;
	}
	public ChannelDataInfo getCannData(){
		return m_channelDataInfo;
	}
	public ClientDataInfo getClientData(){
		return m_clientDataInfo;
	}
	
	public static AppData getInstance() {
		return m_instance;
	}
	

	public VersionInfo getVersionInfo() {
		return versionInfo;
	}

	public void setVersionInfo(VersionInfo versionInfo) {
		this.versionInfo = versionInfo;
	}
	

	/**
	 * Returns true only when the stored flag actually changes, so callers can react to transitions
	 * alone. The argument is unboxed for the comparison, so passing null throws
	 * NullPointerException.
	 */
	public boolean setnetworkConnect( Boolean  value ) {
		Boolean bChange = false;
		if (value != m_bNetworkConnect) {
			m_bNetworkConnect = value;
			bChange = true;
		}
		
		return bChange;
	}
	
	public Boolean getNetWorkConnect() {
		return m_bNetworkConnect;
	}
	
}

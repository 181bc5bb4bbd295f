/*
 * Tracks one channel's state and its user roster, held both in a map keyed by uid and in a list in
 * join order; addUser and deleteUser update both together so lookups and iteration agree.
 */
package rc.letshow.api.model.channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rc.letshow.api.model.SingerSummary;

public class ChannelDataInfo {

	public int state = 1;
	public long cid = 0;
	public long sid = 0;
	public boolean bInChannl = false;
	public boolean bManager = false;
	
	public SingerSummary singerSummary;


	private HashMap<Long, ChannelUser> m_userMap = new HashMap<Long, ChannelUser>();
	private List<ChannelUser> m_userList = new ArrayList<ChannelUser>();

	public void addUser(ChannelUser user) {
		// A uid already present is ignored, so the first object added for it stays.
		if (!m_userMap.containsKey(user.uid)) {
			m_userMap.put(user.uid, user);
			m_userList.add(user);
		}
	}

	public void deleteUser(Long uid) {
		// The Long argument is unboxed here, so passing null throws.
		ChannelUser user = getUser(uid);
		if (user != null) {
			m_userMap.remove(uid);
			m_userList.remove(user);
		}
	}

	public ChannelUser getUser(long userId) {
		return m_userMap.get(userId);
	}

	/**
	 * Returns the live collections, so changes made through them skip the duplicate check and can
	 * split map and list.
	 */
	public HashMap<Long, ChannelUser> getUserMap() {
		return m_userMap;
	}

	public List<ChannelUser> getUserList() {
		return m_userList;
	}
	
	private String getListInfo(){
		String info = "";
		for (int i=0; i<m_userList.size(); i++) {
			ChannelUser user = m_userList.get(i);
			info += user.uid + ",";
		}
		
		return info;
	}
	
	public void clear() {
		m_userMap.clear();
		m_userList.clear();
	}
}

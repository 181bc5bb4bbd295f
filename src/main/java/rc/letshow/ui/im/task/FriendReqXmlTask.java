/*
 * Parses friend request XML and keeps one request per account across all sources. Each new request
 * is tagged with its source's uid and with its accept state from IMMsgManager.
 */
package rc.letshow.ui.im.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rc.letshow.ui.im.model.FriendRequestInfo;
import rc.letshow.ui.im.model.OriReqInfo;
import rc.letshow.ui.im.utils.IMMsgManager;

public class FriendReqXmlTask extends ParseXmlTask<FriendRequestInfo>{
	/**
	 * Maps each account to the first request seen for it; it is cleared along with the data, so
	 * each run removes duplicates afresh.
	 */
	private Map<String, FriendRequestInfo> mInfoByAccount;

	public FriendReqXmlTask(List<OriReqInfo> mXmlList, int taskName) {
		super(mXmlList, taskName);
		setClass(FriendRequestInfo.class);
		mInfoByAccount = new HashMap<String, FriendRequestInfo>();
	}

	/**
	 * Returns true when the parsed entries were all already known, i.e. the
	 * source xml brought nothing new.
	 */
	@Override
	public boolean parseOver(List<FriendRequestInfo> list, OriReqInfo info) {
		// Example: [a new, b already known as another object] moves repeat from -1 to 0 and keeps
		// it at 0, so the result is false. [b, c] both known moves it from -1 to 1 and keeps it at
		// 1, so the result is true and the caller drops that source.
		if (list != null && list.size() > 0) {
			FriendRequestInfo f ;
			FriendRequestInfo localFri;
			String account;
			// -1: nothing checked yet, 0: a new entry was added, 1: only repeats so far
			int repeat = -1;
			for (int i = 0; i < list.size(); i++) {
				f = list.get(i);
				account = f.account;
				localFri = mInfoByAccount.get(account);
				synchronized (mInfoByAccount) {
					if (localFri == null) {
						repeat = 0;
						f.uid = info.uid;
						if(IMMsgManager.getInstance().containAccept(f.uid)){
							f.isAccept = true;
						}
						mData.add(f);
						mInfoByAccount.put(account, f);
					} else if (localFri != f) {
						if (repeat == -1) {
							repeat = 1;
						}
					}else{
						continue;
					}
				}


			}
			if (repeat == 1) {
				return true;
			}
		}
		return false;
	}


	@Override
	public void clear() {
		synchronized (mInfoByAccount) {
			mInfoByAccount.clear();
		}
		super.clear();
	}


	@Override
	public void gc() {
		// After gc both lists and the map are null, so the task cannot run again.
		clear();
		super.gc();
		mInfoByAccount = null;
	}

}

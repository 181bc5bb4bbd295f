/*
 * Task that loads the messages between the two given uids through ChatRecordHelper, which it
 * fetches on the first run.
 */
package rc.letshow.ui.im.task;

import rc.letshow.common.task.Task;
import rc.letshow.ui.im.utils.ChatRecordHelper;

public class LoadRecordTask extends Task {
	ChatRecordHelper mRecordHelper;
	private int meUid;
	private int otherUid;
	public LoadRecordTask(int meUid, int otherUid) {
		super(4063);
		this.meUid = meUid;
		this.otherUid = otherUid;
	}

	@Override
	protected void doTask() {
		if(mRecordHelper == null){
			mRecordHelper = ChatRecordHelper.getInstance();
		}
		mRecordHelper.loadMsg(meUid, otherUid);

	}

}

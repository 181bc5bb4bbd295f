/*
 * Task that commits pending chat records through ChatRecordHelper's saveCommit.
 */
package rc.letshow.ui.im.task;

import rc.letshow.common.task.Task;
import rc.letshow.ui.im.utils.ChatRecordHelper;

public class SaveRecordTask extends Task {
	ChatRecordHelper mRecordHelper;

	public SaveRecordTask() {
		super(4062);
	}

	@Override
	protected void doTask() {
		if(mRecordHelper == null){
			mRecordHelper = ChatRecordHelper.getInstance();
		}
		mRecordHelper.saveCommit();

	}

}

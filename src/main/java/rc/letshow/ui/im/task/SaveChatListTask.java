/*
 * Task that commits the conversation list through ChatRecordHelper, which it fetches on the first
 * run.
 */
package rc.letshow.ui.im.task;

import rc.letshow.common.task.Task;
import rc.letshow.ui.im.utils.ChatRecordHelper;

public class SaveChatListTask extends Task {
	ChatRecordHelper mRecordHelper;

	public SaveChatListTask() {
		super(4064);
	}

	@Override
	protected void doTask() {
		if(mRecordHelper == null){
			mRecordHelper = ChatRecordHelper.getInstance();
		}
		mRecordHelper.saveCommitRecordList();

	}

}

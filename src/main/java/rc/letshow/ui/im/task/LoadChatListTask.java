/*
 * Task that loads the conversation list through the ChatRecordHelper singleton, which it fetches
 * on the first run.
 */
package rc.letshow.ui.im.task;

import rc.letshow.common.task.Task;
import rc.letshow.ui.im.utils.ChatRecordHelper;

public class LoadChatListTask extends Task {
	ChatRecordHelper mRecordHelper;
	public LoadChatListTask() {
		super(4065);
	}

	@Override
	protected void doTask() {
		if(mRecordHelper == null){
			mRecordHelper = ChatRecordHelper.getInstance();
		}
		mRecordHelper.loadRecordList();

	}

}

/*
 * Task that hands sending over to ChatMsgHelper's doSend.
 */
package rc.letshow.ui.im.task;

import rc.letshow.common.task.Task;
import rc.letshow.ui.im.utils.ChatMsgHelper;

public class SendMsgTask extends Task {
	public SendMsgTask() {
		super(4059);

	}

	@Override
	protected void doTask() {
		ChatMsgHelper.getInstance().doSend();
	}

}

/*
 * Queues incoming messages from any thread and, when run, turns each one into a ChatInfo and hands
 * it to ChatMsgHelper. The queue lock is held only while polling, so producers can keep adding
 * while a message is processed. The run ends once the queue is empty.
 */
package rc.letshow.ui.im.task;

import java.util.LinkedList;

import rc.letshow.api.model.UserInfo;
import rc.letshow.common.task.Task;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.ui.im.utils.ChatMsgHelper;
import rc.letshow.ui.im.utils.IMMsgManager;

public class RevMsgTask extends Task {


	private ChatMsgHelper msgHelper;
	private IMMsgManager msgManager;

	public RevMsgTask(IMMsgManager msgManager, ChatMsgHelper msgHelper) {
		this.msgHelper = msgHelper;
		this.msgManager = msgManager;
	}

	private LinkedList<Info> mList = new LinkedList<Info>();

	public void addMsg(int uid, String msg,boolean isSys) {
		synchronized (mList) {
			Info info = new Info(uid, msg,isSys);
			mList.offer(info);
		}
	}

	@Override
	protected void doTask() {
		Info info;
		while (true) {
			synchronized (mList) {
				if (mList.isEmpty()) {
					return;
				}
				info = mList.poll();
			}
			if (info != null) {
				ChatInfo chatInfo = new ChatInfo();
				chatInfo.uid = info.uid;
				// The sender name stays null when the manager has no info for this uid.
				UserInfo userInfo = msgManager.getUserInfoByUid(info.uid);
				if (userInfo != null) {
					chatInfo.name = userInfo.getNick();
				}
				chatInfo.content = info.msg;
				// Type 2 marks a system notice and type 0 a received message.
				if(info.isSys) {
					chatInfo.type = 2;
				}else{
					chatInfo.type = 0;
				}
				msgHelper.receiveMsg(chatInfo);
			}
		}
	}


	class Info {
		String msg;
		int uid;
		boolean isSys;

		Info(int uid, String msg, boolean isSys) {
			this.msg = msg;
			this.uid = uid;
			this.isSys = isSys;
		}
	}

}

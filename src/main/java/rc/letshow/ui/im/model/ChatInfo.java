/*
 * Plain holder for one chat message; RevMsgTask fills it for received and system messages.
 */
package rc.letshow.ui.im.model;

public class ChatInfo {
	public long msgId;//接收为对方msgId,发送为我方msgId
	public int type;//0:接收，1:发送，2:系统提示
	public String name;
	public int uid;
	public String time;
	public String content;
	public long timeMillis;

}

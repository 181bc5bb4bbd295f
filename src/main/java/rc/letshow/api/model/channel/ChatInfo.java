/*
 * One chat message with sender id, text and nick; neither constructor sets time.
 */
package rc.letshow.api.model.channel;

public class ChatInfo {
	
	public long userId;
	public String text;
	public String nick;
	public String time;
	
	public ChatInfo(long userId, String text, String nick) {
		this.userId = userId;
		this.text = text;
		this.nick = nick;
	}
	
	public ChatInfo() {}
}

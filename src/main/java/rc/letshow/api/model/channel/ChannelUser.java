package rc.letshow.api.model.channel;

public class ChannelUser {

	public long uid;
	public String nick;
	public String sign;
	public boolean bManager = false;
	public boolean bOwner = false;
	public boolean bBanChat = false;

	public ChannelUser() {
	}

	// Role 255 marks the owner; 200 and above count as managers
	public void setRole(int value) {
		role = value;
		bOwner = (role == 255);
		bManager = (role >= 200);
	}

	public int getRole() {
		return role;
	}

	private int role;


}

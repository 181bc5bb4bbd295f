/*
 * Declares the room operations: listener, join, leave, text, plugin forwarding and a membership
 * check by sid and cid.
 */
package rc.letshow.api.services;

import rc.letshow.protocol.RoomListener;

public interface RoomApi
{	 
	void setListener(RoomListener listener);	
	
	void joinShowRoom( long sid, long cid );
	
	void leaveShowRoom();
	
	void sendText( String msg );
	
	void forwardToPlugin( int type, String message );
	
	boolean isInRoom(long sid,long cid);
}

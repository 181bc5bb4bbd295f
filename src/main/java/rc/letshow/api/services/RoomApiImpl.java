/*
 * Implements RoomApi by delegating each call to an RCConnector and remembering the last joined sid
 * and cid for isInRoom. setRCConnector must be called first, since every other method uses the
 * connector.
 */
package rc.letshow.api.services;

import rc.letshow.protocol.RoomListener;

public class RoomApiImpl implements RoomApi
{
   private RCConnector _RCConnector;
   private RoomListener _roomListener;
   private long _sid;
   private long _cid;
   
   public RoomApiImpl()
   {
   }
   
   public void setRCConnector(RCConnector c)
   {
      _RCConnector = c;
   }
   
   @Override
   public void setListener(RoomListener listener)
   {
       _roomListener = listener;
       _RCConnector.setRoomListener(_roomListener);
   }
   
   public void joinShowRoom( long sid, long cid )
   {
      _sid = sid;
      _cid = cid;
      _RCConnector.joinChannel(sid, cid);
   }
   
   public void leaveShowRoom()
   {
     _sid = 0;
     _cid = 0;
     _RCConnector.leaveChannel(); 
   }
   
   public void sendText( String msg )
   {
      _RCConnector.sendText( msg );  
   }
   
   public void forwardToPlugin( int pluginType, String message )
   {
      _RCConnector.forwardToPlugin(pluginType, message);
   }

   @Override
   public boolean isInRoom( long sid, long cid )
   {
      // Both ids are zero after leaveShowRoom and before any join, so isInRoom(0, 0) returns true
      // in those states.
      return _sid == sid && _cid == cid;
   }
}

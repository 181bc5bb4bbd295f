/*
 * Pairs an integer message type code (TYPE_CHAT through TYPE_SYSTEM, values 1 to 7) with an
 * untyped payload, which callers cast according to type.
 */
package rc.letshow.ui.model;

public class PublicChannelData {
    public static final int TYPE_CHAT = 0x01;
    public static final int TYPE_Gift =0x02;
    public static final int TYPE_JOIN =0x03;
    public static final int TYPE_FLOWER = 0x04;
    public static final int TYPE_STOP_TALK = 0x05;
    public static final int TYPE_FORCE_LEAVE = 0x06;
    public static final int TYPE_SYSTEM = 0x07;
	
    public PublicChannelData(int type, Object data){
        this.type = type;
        this.data = data;
    }

    public int type;
    public Object data;
}

/*
 * Holds one row of the conversation list and orders rows by their time field.
 */
package rc.letshow.ui.im.model;

public class RecordListInfo implements Comparable{
	public static final int  MSG_READED = 0;
	public static final int  MSG_UNREADED = 1;
	public static final int  MSG_READING = 2;
	public int uid;
	public long time;
	public String msg;
	public String name;
	public String timeString;
	public int read;
	public long recordTime;

	@Override
	public int compareTo(Object another) {
		if(!(another instanceof RecordListInfo)){
			return -1;
		}
		// Example: this.time 100 and t.time 200 give Long.compare(200, 100) = 1, so the later
		// record sorts first.
		RecordListInfo t = (RecordListInfo) another;
		// newest first
		return Long.compare(t.time, this.time);
	}
	
	
}

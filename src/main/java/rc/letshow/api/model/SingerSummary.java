/*
 * Summary of one singer's live session, parsed from JSON by fromJson and passed between Android
 * components as a Parcelable. fromJson reads the ids and the live flag from strings, formats the
 * start timestamp as hours and minutes, and logs any parse failure instead of throwing. Parceling
 * writes and reads the eleven fields in one fixed order, so writeToParcel and the Parcel
 * constructor must change together.
 */
package rc.letshow.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import rc.letshow.common.utils.LogUtil;

public class SingerSummary implements Parcelable{

	public static final String TAG = "SingerSummary";
	
	public int uid;
	public long sid;
	public long cid;
	public boolean isLiving;
	public String account;
	public String nick;
	public String avatar;
	public String start_time;
	public String people;
	public String ip;
	public String live_duration;
	
	public void fromJson(JSONObject json) {
		if (json != null) {
			try {
				// The ids arrive as strings; a missing or non-numeric value makes parseInt throw,
				// which jumps to the catch and skips every later field while keeping those already
				// set.
				uid = Integer.parseInt(json.optString("uid"));
				sid = Integer.parseInt(json.optString("sid"));
				cid = Integer.parseInt(json.optString("cid"));
				
				people = json.optString("people", "");
				avatar = json.optString("img", "");
				nick = json.optString("nick", "");
				ip = json.optString("ip", "");
				live_duration = json.optString("live_time", "");
				
				// Only a value of 1 marks the session as live; any other number gives false.
				isLiving = ((Integer.parseInt(json.optString("live")))==1);
				String timeStr = json.optString("start_time");
				// Strings of two characters or fewer, including empty, give an empty start_time;
				// longer ones are taken as epoch milliseconds, so 3600000 formats as 01:00 when
				// the default time zone is UTC.
				if (timeStr != null && timeStr.length() > 2) {
					long time = Long.parseLong(timeStr);
					Date date = new Date(time);
					SimpleDateFormat myFmt = new SimpleDateFormat("HH:mm");
					start_time = myFmt.format(date);
				} else {
					start_time = "";
				}
				
			} catch(Exception e) {
				LogUtil.e(TAG, "fromJson exception:%s", e.toString());
			}
			
		}
	}

    @Override  
    public int describeContents() {  
        return 0;  
    }  
       
    @Override  
    public void writeToParcel(Parcel out, int flags) {  
    	out.writeInt(uid);  
    	out.writeLong(sid);  
    	out.writeLong(cid);  
    	// The boolean goes out as 1 or 0, matching the check for 1 on read.
    	out.writeInt(isLiving?1:0);  
    	// fromJson never sets account, so it stays null unless assigned elsewhere.
    	out.writeString(account);  
    	out.writeString(nick);  
    	out.writeString(avatar);  
    	out.writeString(start_time);  
    	out.writeString(people);  
    	out.writeString(ip);  
        out.writeString(live_duration);
    }  
    
    public static final Parcelable.Creator<SingerSummary> CREATOR = new Parcelable.Creator<SingerSummary>() {  
       
        @Override  
        public SingerSummary createFromParcel(Parcel source) {  
        	return new SingerSummary(source);  
        }  
       
        @Override  
        public SingerSummary[] newArray(int size) {  
            return new SingerSummary[size];  
        }  
    };  
       
    public SingerSummary() {  
           
    }  
       
    public SingerSummary(Parcel in) {  
    	uid = in.readInt();
    	sid = in.readLong();
    	cid = in.readLong();
    	isLiving = (in.readInt()==1);
    	account = in.readString();
    	nick = in.readString();
    	avatar = in.readString();
    	start_time = in.readString();
    	people = in.readString();
    	ip = in.readString();
    	live_duration = in.readString();
    }
    
    @Override
    public String toString() {
    	// Builds a multi-line debug text with CRLF breaks between the fields.
    	StringBuilder sb = new StringBuilder();
    	sb	.append("{\r\nuid:").append(uid).append(",\r\n")
    		.append("sid:").append(sid).append(",\r\n")
    		.append("cid:" ).append(cid).append(",\r\n")
    		.append("isLiving:" ).append(isLiving).append(",\r\n")
    		.append("account:\"" ).append(account).append("\"\r\n")
    		.append("avatar:\"" ).append(avatar).append("\"\r\n")
    		.append("start_time:\"" ).append(start_time).append("\"\r\n")
    		.append("people:\"" ).append(people).append("\"\r\n")
    		.append("ip:\"" ).append(ip).append("\"\r\n")
    		.append("live_duration:\"" ).append(live_duration).append("\r\n")
    		.append("}");
    	
    	return sb.toString();
    }
}

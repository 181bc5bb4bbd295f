/*
 * An owned mount: MountInfo plus status, experience, level, expiry and the cid and sid values. The
 * JSON constructor lets the parent read the shared keys, then reads its own. Parcelling writes the
 * nine subclass fields first and the parent's fields last, and this class's CREATOR reads them in
 * that same order. Because Bundle unparcelling uses the runtime class's CREATOR, owned lists come
 * back as MyMountInfo, and the instanceof checks in the pager depend on that.
 */
package rc.letshow.ui.liveroom.mount;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class MyMountInfo extends MountInfo {
	public int status;
    public int cid;
    public int sid;
    public int experience;
    public boolean fullLevel;
    public int level;
    public int expLevelUp;
    public int expire;
    public int leftDay;
    
    public MyMountInfo(final JSONObject obj) {
    	super(obj);
    	this.status = obj.optInt("status");
        this.experience = obj.optInt("experience");
        this.level = obj.optInt("level");
        this.expLevelUp = obj.optInt("expLevelUp");
        this.fullLevel = obj.optBoolean("fullLevel");
        this.expire = obj.optInt("expire");
        this.leftDay = obj.optInt("leftDay");
        this.sid = obj.optInt("sid");
        this.cid = obj.optInt("cid");
    }
    
    public MyMountInfo() {
    	
	}

	@Override
	public int describeContents() {
		return 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(status);
		dest.writeInt(experience);
		dest.writeInt(level);
		dest.writeInt(expLevelUp);
		// The boolean travels as 1 or 0, and CREATOR turns it back with a check for 1.
		dest.writeInt(fullLevel ? 1 : 0);
		dest.writeInt(expire);
		dest.writeInt(leftDay);
		dest.writeInt(sid);
		dest.writeInt(cid);
		// The parent's fields come last, so they can only be read back with this CREATOR, not
		// MountInfo's.
		super.writeToParcel(dest, flags);
	}
	public static final Parcelable.Creator<MountInfo> CREATOR=new Creator(){

		@Override
		public MyMountInfo createFromParcel(Parcel source) {
			MyMountInfo info=new MyMountInfo();
			info.status=source.readInt();
			info.experience=source.readInt();
			info.level=source.readInt();
			info.expLevelUp=source.readInt();
			info.fullLevel=source.readInt()==1;
			info.expire=source.readInt();
			info.leftDay=source.readInt();
			info.sid=source.readInt();
			info.cid=source.readInt();
			// From here on, the reads follow MountInfo.writeToParcel's order.
			info.id=source.readInt();
			info.name=source.readString();
			info.des=source.readString();
			info.icon=source.readString();
			info.resource=source.readString();
			info.type=source.readInt();
			info.source=source.readInt();
			info.price=source.readInt();
			info.special=source.readInt();
			return info;
		}

		@Override
		public MyMountInfo[] newArray(int size) {
			return new MyMountInfo[size];
		}
		
	};
}

/*
 * Holds one mount record, filled either from a server JSON object or from a Parcel through
 * CREATOR. Missing JSON keys fall back to the optInt and optString defaults, so construction does
 * not fail on absent fields. Parcelling writes the nine fields in a fixed order, and
 * createFromParcel must read them back in exactly that order.
 */
package rc.letshow.ui.liveroom.mount;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class MountInfo implements Parcelable{
	public int id;
    public String name;
    public String des;
    public String icon;
    public String resource;
    public int type;
    public int source;
    public int price;
    public int special;
    
    /**
     * Reads each field by key. A null obj would throw here, so callers must pass a real object.
     */
    public MountInfo(final JSONObject obj) {
    	this.id = obj.optInt("id");
    	this.name = obj.optString("name");
        this.des = obj.optString("des");
        this.icon = obj.optString("icon");
        this.resource = obj.optString("resource");
        this.type = obj.optInt("type");
        this.source = obj.optInt("source");
        this.price = obj.optInt("price");
        this.special = obj.optInt("special");
    }
    
    public MountInfo() {
    	
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here is a contract with createFromParcel below and with MyMountInfo's CREATOR,
		// which reads these same nine fields after its own.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(des);
		dest.writeString(icon);
		dest.writeString(resource);
		dest.writeInt(type);
		dest.writeInt(source);
		dest.writeInt(price);
		dest.writeInt(special);
	}
	/**
	 * Bundle parcelling looks up CREATOR on the runtime class, so MyMountInfo items use their own
	 * CREATOR and not this one.
	 */
	public static final Parcelable.Creator<MountInfo> CREATOR=new Creator(){

		@Override
		public MountInfo createFromParcel(Parcel source) {
			MountInfo info=new MountInfo();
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
		public MountInfo[] newArray(int size) {
			return new MountInfo[size];
		}
		
	};
	
    
}

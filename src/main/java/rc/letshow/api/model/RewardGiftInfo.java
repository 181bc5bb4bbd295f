/*
 * Holds one reward gift (image URL, name, quantity, id), filled from JSON by setData or rebuilt
 * from a Parcel. writeToParcel and the private Parcel constructor must keep the same order of url,
 * name, num, id, or values land in the wrong fields.
 */
package rc.letshow.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RewardGiftInfo implements Parcelable {
	
	public String url;
	public String name;
	public int num;
	public int id;
	
	public void setData(JSONObject json) {
		url = json.optString("url");
		name = json.optString("name");
		// The quantity comes from the JSON key "qty".
		num = json.optInt("qty");
		id = json.optInt("id");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(name);
		out.writeInt(num);
		out.writeInt(id);
	}
	
	/**
	 * Android looks up this static CREATOR field to rebuild the object from a Parcel.
	 */
	public static final Parcelable.Creator<RewardGiftInfo> CREATOR = new Parcelable.Creator<RewardGiftInfo>() {

        public RewardGiftInfo createFromParcel(Parcel source) {
            return new RewardGiftInfo(source);
        }

        public RewardGiftInfo[] newArray(int size) {
            return new RewardGiftInfo[size];
        }
    };
	
	public RewardGiftInfo() {
		
	}
	
	private RewardGiftInfo(Parcel in) {
		url = in.readString();
		name = in.readString();
		num = in.readInt();
		id = in.readInt();
	}
}

/*
 * Turns a JSON response into a list of ranking entries, sorts them, and carries them across
 * Android Parcels. json2Array takes the "list" array and passes each object entry to json2Bean.
 * compareTo orders entries by contribution, largest first. writeToParcel and the private Parcel
 * constructor use their own field order, which differs from the declaration order but must stay
 * identical between the two.
 */
package rc.letshow.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.util.ExceptionLogUtil;

public class RankingInfo implements Parcelable, Comparable {

    public long uid;
    public int richManLevel;
    public int richManStart;
    public String richManTitle = "";
    public int id;
    public int vip;
    public String nick = "";
    public int contribution;
    public String image = "";

    public RankingInfo() {
    }

    /**
     * An empty list comes back for a null object, a missing "list" key, or a non-array "list".
     * Non-object entries are logged and skipped, so the list can be shorter than the array.
     */
    public static ArrayList<RankingInfo> json2Array(JSONObject jsonObject) {
        ArrayList<RankingInfo> list = new ArrayList<>();
        if (jsonObject == null || !jsonObject.has("list")) {
            return list;
        }

        JSONArray array = jsonObject.optJSONArray("list");
        if (array == null) {
            return list;
        }
        final int len = array.length();
        for (int i = 0; i < len; ++i) {
            try {
                JSONObject json = array.getJSONObject(i);
                RankingInfo info = json2Bean(json);
                list.add(info);
            } catch (JSONException e) {
                ExceptionLogUtil.logException(e);
            }
        }
        return list;
    }

    /**
     * Missing keys give 0 or an empty string through the opt getters instead of throwing.
     */
    public static RankingInfo json2Bean(JSONObject jsonObject) {
        RankingInfo info = new RankingInfo();
        info.uid = jsonObject.optLong("uid");
        info.richManLevel = jsonObject.optInt("richManLevel");
        info.richManStart = jsonObject.optInt("richManStart");
        info.richManTitle = jsonObject.optString("richManTitle");
        info.id =  jsonObject.optInt("id");
        info.vip =  jsonObject.optInt("vip");
        info.contribution = jsonObject.optInt("contribution");
        info.nick =  jsonObject.optString("nick");
        info.image =  jsonObject.optString("image");
        return info;
    }

    //小于0 in front, 大于0 after, ==0 equal
    @Override
    public int compareTo(Object another) {
        RankingInfo anotherInfo = (RankingInfo) another;
        // Descending by contribution. For example, 500 against 200 gives -(500 - 200) = -300, so
        // the 500 entry sorts first. Equal contributions return 0 and keep no further order.
        return -(this.contribution - anotherInfo.contribution);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order (uid, richManLevel, id, vip, nick, contribution, richManTitle,
        // richManStart, image) is the contract the Parcel constructor reads back.
        dest.writeLong(uid);
        dest.writeInt(richManLevel);
        dest.writeInt(id);
        dest.writeInt(vip);
        dest.writeString(nick);
        dest.writeInt(contribution);
        dest.writeString(richManTitle);
        dest.writeInt(richManStart);
        dest.writeString(image);
    }

    /**
     * Reads in the same sequence as writeToParcel. Reordering either one alone would shift every
     * later value.
     */
    private RankingInfo(Parcel in) {
        uid = in.readLong();
        richManLevel = in.readInt();
        id = in.readInt();
        vip = in.readInt();
        nick =  in.readString();
        contribution = in.readInt();
        richManTitle =  in.readString();
        richManStart = in.readInt();
        image = in.readString();
    }

    /**
     * Android uses this factory to rebuild instances from a Parcel through the private
     * constructor.
     */
    public static final Creator<RankingInfo> CREATOR = new Creator<RankingInfo>() {

        @Override
        public RankingInfo createFromParcel(Parcel source) {
            return new RankingInfo(source);
        }

        @Override
        public RankingInfo[] newArray(int size) {
            return new RankingInfo[size];
        }
    };
}

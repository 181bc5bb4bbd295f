/*
 * Turns a JSON response into a list of user entries with live-room ids and live status, and lets
 * that list be sorted and passed between Android components. json2Array takes the "list" array and
 * hands each object entry to json2Bean. compareTo puts live entries first, then later liveTime
 * strings, then larger audiences. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them.
 */
package rc.letshow.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.util.ExceptionLogUtil;

/**
 * 关注用户信息列表
 */
public class FollowInfo implements Parcelable,Comparable {

    public long uid;
    public int sid;
    public int cid;
    public String liveTime;
    public int live;
    public int people;
    public String nick = "";
    public String face = "";


    /**
     * An empty list comes back for a null object, a missing "list" key, or a "list" value that is
     * not an array. Entries that are not objects throw in getJSONObject and are logged and
     * skipped, so the result can be shorter than the array.
     */
    public static ArrayList<FollowInfo> json2Array(JSONObject jsonObject) {
        ArrayList<FollowInfo> list = new ArrayList<>();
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
                FollowInfo info = json2Bean(json);
                list.add(info);
            } catch (JSONException e) {
                ExceptionLogUtil.logException(e);
            }
        }
        return list;
    }

    /**
     * Every field uses an opt getter, so a missing key gives 0 for numbers and an empty string for
     * text instead of throwing.
     */
    public static FollowInfo json2Bean(JSONObject jsonObject) {
        FollowInfo info = new FollowInfo();
        info.uid = jsonObject.optLong("uid");
        info.sid = jsonObject.optInt("sid");
        info.cid = jsonObject.optInt("cid");
        info.liveTime = jsonObject.optString("liveTime");
        info.live = jsonObject.optInt("live");
        info.people = jsonObject.optInt("people");
        info.nick =  jsonObject.optString("nick");
        info.face =  jsonObject.optString("face");
        return info;
    }

    //小于0 in front, 大于0 after, ==0 equal
    @Override
    public int compareTo(Object o) {
        FollowInfo info = (FollowInfo) o;
        // Descending on each key. For example, live 1 against live 0 gives 0 - 1 = -1, so the live
        // entry sorts first. When live ties, the larger liveTime string wins. When both tie, the
        // larger people count wins.
        int result = this.live != info.live ? info.live - this.live
                : this.liveTime.compareTo(info.liveTime) != 0 ? -this.liveTime.compareTo(info.liveTime)
                : this.people != info.people ? info.people - this.people : 0;
        return result;
    }

    /**
     * Must read in the same order and with the same types as writeToParcel, or every later field
     * is shifted.
     */
    private FollowInfo(Parcel in) {
        uid = in.readLong();
        sid = in.readInt();
        cid = in.readInt();
        liveTime =  in.readString();
        live = in.readInt();
        people = in.readInt();
        nick =  in.readString();
        face = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uid);
        dest.writeInt(sid);
        dest.writeInt(cid);
        dest.writeString(liveTime);
        dest.writeInt(live);
        dest.writeInt(people);
        dest.writeString(nick);
        dest.writeString(face);
    }

    /**
     * Android uses this factory to rebuild instances from a Parcel through the private
     * constructor.
     */
    public static final Creator<FollowInfo> CREATOR = new Creator<FollowInfo>() {

        @Override
        public FollowInfo createFromParcel(Parcel source) {
            return new FollowInfo(source);
        }


        @Override
        public FollowInfo[] newArray(int size) {
            return new FollowInfo[size];
        }
    };


    /**
     * json2Bean needs this public no-argument constructor, because the Parcel constructor is
     * private.
     */
    public FollowInfo() {
        super();
    }

}

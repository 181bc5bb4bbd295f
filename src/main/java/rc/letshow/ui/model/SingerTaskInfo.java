/*
 * Turns the nested data.singerInfo array of a JSON response into task entries and sorts them by
 * giftId, smallest first. json2Array finds the array and json2Bean fills each entry with opt
 * getters, so missing numeric keys become 0.
 */
package rc.letshow.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.util.ExceptionLogUtil;

public class SingerTaskInfo implements Parcelable, Comparable {

    public int id;
    public int giftId;
    public int target;
    public int reward;
    public int progress;
    public boolean rewardStatus;

    /**
     * Reads data.singerInfo rather than a top-level "list". A missing or non-object "data", or a
     * missing singerInfo, yields an empty list. Entries that are not objects are logged and skipped.
     */
    public static ArrayList<SingerTaskInfo> json2Array(JSONObject jsonObject) {
        ArrayList<SingerTaskInfo> list = new ArrayList<>();
        if (jsonObject == null || !jsonObject.has("data")) {
            return list;
        }

        JSONObject data = jsonObject.optJSONObject("data");
        JSONArray array = data == null ? null : data.optJSONArray("singerInfo");
        final int len = array == null ? 0 : array.length();
        for (int i = 0; i < len; ++i) {
            try {
                JSONObject json = array.getJSONObject(i);
                SingerTaskInfo info = json2Bean(json);
                list.add(info);
            } catch (JSONException e) {
                ExceptionLogUtil.logException(e);
            }
        }
        return list;
    }

    /**
     * Missing keys give 0. rewardStatus is true only when the number is exactly 1, so 0, 2 or a
     * missing key all give false.
     */
    public static SingerTaskInfo json2Bean(JSONObject jsonObject) {
        SingerTaskInfo info = new SingerTaskInfo();
        info.id = jsonObject.optInt("id");
        info.giftId = jsonObject.optInt("giftId");
        info.target = jsonObject.optInt("target");
        info.reward = jsonObject.optInt("reward");
        info.progress = jsonObject.optInt("progress");

        int x = jsonObject.optInt("rewardStatus");
        info.rewardStatus = ( x == 1 ) ? true : false;

        return info;
    }

    //小于0 in front, 大于0 after, ==0 equal
    @Override
    public int compareTo(Object object) {
        SingerTaskInfo info = (SingerTaskInfo) object;
        // Ascending by giftId. For example, giftId 3 against 7 gives 3 - 7 = -4, so the entry with
        // 3 sorts first.
        return this.giftId - info.giftId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}

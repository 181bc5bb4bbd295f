/*
 * Reads a broadcast JSON object into flat fields. The receiver comes from the top level of the
 * object, while the sender's details come from the first entry of its "list" array.
 */
package rc.letshow.api.model.gift;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.util.ExceptionLogUtil;

public class FlowerBdCastItem {
    public int receiver;
    public String receiverNick;
    public int richManLevel;
    public int richManStart;
    public String richManTitle;
    public int sender;
    public String senderNick;
    public int vip;

    /**
     * A null object leaves every field at its default. The opt calls give 0 or an empty string for
     * a missing key, so only a missing "list" or a missing first entry can reach the catch.
     */
    public void toBean(JSONObject obj){
        if(obj != null){
            try {
                receiverNick =  obj.optString("receiverNick");
                receiver = obj.optInt("receiver");
                JSONArray array = obj.optJSONArray("list");
                // Only element 0 is read, and any further entries in "list" are ignored.
                JSONObject subObj = array.optJSONObject(0);

                sender = subObj.optInt("sender");
                richManLevel = subObj.optInt("richManLevel");
                vip = subObj.optInt("vip");
                senderNick = subObj.optString("senderNick");
                richManTitle = subObj.optString("richManTitle");
                richManStart = subObj.optInt("richManStart");

            }catch (Exception e) {
                Log.e("FlowerBdCastItem", "toBean error");
                ExceptionLogUtil.logException(e);
            }
        }
    }

    public FlowerBdCastItem(JSONObject obj){
        toBean(obj);
    }
}

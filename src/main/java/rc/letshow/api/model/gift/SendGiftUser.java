/*
 * Holds a user's nick, uid, vip and level values parsed from a JSON object.
 */
package rc.letshow.api.model.gift;

import android.util.Log;

import org.json.JSONObject;

import rc.letshow.util.ExceptionLogUtil;

public class SendGiftUser {
    public int closeLevel;
    public String nick = "";
    public int richLevel;
    public int richStart;
    public int uid = 0;
    public int vip;

    public SendGiftUser() {}

    public SendGiftUser(JSONObject obj) {
        toBean(obj);
    }

    /**
     * All six keys are required, and getInt or getString throws on the first missing one, which is
     * then logged. Fields after it keep their previous values: nick stays "" and uid stays 0 when
     * the object came from the constructor.
     */
    public void toBean(JSONObject obj){
        if(obj != null){
            try {
                this.richStart = obj.getInt("richStart");
                this.closeLevel = obj.getInt("closeLevel");
                this.nick = obj.getString("nick");
                this.uid = obj.getInt("uid");
                this.vip = obj.getInt("vip");
                this.richLevel = obj.getInt("richLevel");

            }catch (Exception e) {
                Log.i("ClientApi", "toBean error");
                ExceptionLogUtil.logException(e);
            }
        }
    }
}

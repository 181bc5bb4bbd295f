/*
 * Reads a gift broadcast JSON object into its int fields. toBean does not fill propItem or user.
 */
package rc.letshow.api.model.gift;

import android.util.Log;

import org.json.JSONObject;

import rc.letshow.util.ExceptionLogUtil;

public class GiftBdCastItem {
    public int charmValue;
    public int displayRate;
    public int giftValue;
    public int id;
    public PropItemInfo propItem;
    public int isNew;
    public int num;
    public SendGiftUser user;
    public int type;
    public int uid;

    public GiftBdCastItem() {}

    public GiftBdCastItem(JSONObject obj) {
        toBean(obj);
    }

    /**
     * getInt throws on the first missing or non-numeric key. The catch logs it and keeps the
     * fields read before it, so the order of these lines decides which values are kept. For
     * example, without "num", type through isNew are set while num, id and charmValue stay 0.
     */
    public void toBean(JSONObject obj){
        if(obj != null){
            try {
                this.type = obj.getInt("type");
                this.giftValue = obj.getInt("giftValue");
                this.uid = obj.getInt("uid");
                this.isNew = obj.getInt("isNew");
                this.num = obj.getInt("num");
                this.id = obj.getInt("id");
                this.charmValue = obj.getInt("charmValue");

            }catch (Exception e) {
                Log.i("ClientApi", "toBean error");
                ExceptionLogUtil.logException(e);
            }
        }
    }
}

/*
 * Keeps per-show gift data: a singer, a list of gift categories and the packet items, each list
 * with a flag telling whether it has been loaded. setPacketData is the only writer here. It
 * rebuilds the packet list from JSON and sets its flag, while the category list and its flag are
 * only read through getters.
 */
package rc.letshow.api.model.gift;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.api.model.Singer;
import rc.letshow.util.ExceptionLogUtil;

@SuppressLint("UseSparseArrays")
public class ShowDataInfo {

    public Singer singer = new Singer();

    private Boolean m_bGetGiftData = false;
    private Boolean m_bGetPacketData = false;
    private List<ClassifiedInfo> m_classified = new ArrayList<ClassifiedInfo>();
    private final List<PropItemInfo> m_packetData = new ArrayList<PropItemInfo>();  // 背包礼物

    @SuppressLint("UseSparseArrays")
    public ShowDataInfo() {
    }

    /**
     * The list is cleared first, so a failed parse leaves it empty or partial and the loaded flag
     * unchanged. Entries whose id ends up 0 are dropped. This also drops items whose toBean failed
     * before reaching id, for example when "canUse" or "des" is missing.
     */
    public void setPacketData(JSONObject jsonObject) {
        try {
            m_packetData.clear();
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            Log.i("test", jsonArray.length() + "");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                PropItemInfo propItemInfo = new PropItemInfo(item);
                if (propItemInfo.id != 0) {
                    propItemInfo.isInPacket = true;
                    m_packetData.add(propItemInfo);
                }
            }
            // Set only after the whole array has been walked without an exception.
            m_bGetPacketData = true;
        }catch (Exception e) {
            ExceptionLogUtil.logException(e);
        }
    }



    public Boolean isGetGiftData() {
        return m_bGetGiftData;
    }

    public Boolean isGetPacketData() {
        return m_bGetPacketData;
    }

    public List<ClassifiedInfo> getClassifiedList() {
        return m_classified;
    }

    /**
     * Returns the live list, not a copy, so callers see the next setPacketData clear and refill
     * it.
     */
    public List<PropItemInfo> getPacketData() {
        return m_packetData;
    }
}

/*
 * Holds one singer from the search results, built from a JSON object. uid, sid, cid and live are
 * read as strings and parsed with Integer.parseInt, so a missing or non-numeric value throws
 * NumberFormatException. isLiving is true only when live equals 1.
 */
package rc.letshow.ui.search;

import org.json.JSONObject;

public class SearchSingerInfo {

    public int uid;
    public int sid;
    public int cid;
    public String account;
    public String people;
    public String headPhoto;
    public String nick;
    public boolean isLiving;

    public SearchSingerInfo() {
    }

    public SearchSingerInfo(JSONObject object) {
        uid = Integer.parseInt(object.optString("uid"));
        sid = Integer.parseInt(object.optString("sid"));
        cid = Integer.parseInt(object.optString("cid"));
        account = object.optString("account");
        people = object.optString("people", "");
        headPhoto = object.optString("img", "");
        nick = object.optString("nick", "");
        isLiving = Integer.parseInt(object.optString("live")) == 1 ? true : false;
    }
}

// Stands in for the app's HTTP servers: gifts and rewards. The gift catalogue, the daily sign-in
// and daily packet, the show card (bought with coins; payment itself is a web page and nothing
// here marks anything paid) with its daily gift, and a singer's gift tasks.
package stub.server;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.server.ServerState.Account;
import stub.server.ServerState.Sent;

final class ShopCommands {
    private static final long DAY = 86400000L;

    private final ServerState state;

    ShopCommands(ServerState state) {
        this.state = state;
    }

    void addTo(Map<String, StubServer.Command> m) {
        m.put("PGetGiftList", this::giftList);
        m.put("PSignInReward", this::signIn);
        m.put("PGetActivityDailyPacket", this::dailyPacket);
        m.put("PBuyShowCard", this::buyShowCard);
        m.put("PGetDailyShowCardGift", this::showCardGift);
        m.put("PGetTaskInfo", this::taskInfo);
    }

    static String imageHost() {
        return ServerState.IMAGE_HOST + "/img/gift/";
    }

    /**
     * data{imageHost, list[{name, type, list[gift]}]}: the first category is the app's normal tab,
     * the second its senior tab; label 3/4 marks exclusive gifts, packetOnly gifts come only in
     * packets.
     */
    private JSONObject giftList(Request r) throws Exception {
        JSONArray cats = new JSONArray();
        JSONArray src = state.gifts.getJSONArray("categories");
        for (int i = 0; i < src.length(); i++) {
            JSONObject c = src.getJSONObject(i);
            JSONArray items = new JSONArray();
            JSONArray list = c.getJSONArray("list");
            for (int j = 0; j < list.length(); j++) {
                JSONObject g = list.getJSONObject(j);
                JSONObject o = new JSONObject();
                Request.put(o, "canUse", 1);
                Request.put(o, "des", g.optString("des"));
                Request.put(o, "id", g.getInt("id"));
                Request.put(o, "imageUrl", g.getInt("id") + ".png");
                Request.put(o, "name", g.optString("name"));
                Request.put(o, "price", g.optInt("price"));
                Request.put(o, "resource", "");
                Request.put(o, "type", g.optInt("type", 10));
                Request.put(o, "label", g.optInt("label"));
                Request.put(o, "num", 0);
                Request.put(o, "packetOnly", g.optInt("packetOnly"));
                items.put(o);
            }
            JSONObject o = new JSONObject();
            Request.put(o, "name", c.optString("name"));
            Request.put(o, "type", c.optInt("type"));
            Request.put(o, "list", items);
            cats.put(o);
        }
        JSONObject data = new JSONObject();
        Request.put(data, "imageHost", imageHost());
        Request.put(data, "list", cats);
        return Request.ok(data);
    }

    /** Signs the user in for today: result 0 (and the coins) the first time, 1 when already signed. */
    private JSONObject signIn(Request r) {
        Account a = AccountCommands.auth(state, r);
        if (a == null) {
            return Request.result(AccountCommands.NOT_AUTHENTICATED);
        }
        if (ServerState.today().equals(a.signDay)) {
            return Request.result(1);
        }
        a.signDay = ServerState.today();
        long coins = state.app.optLong("signInCoins");
        a.coins += coins;
        return Request.ok(Request.put(new JSONObject(), "coins", coins));
    }

    /** Today's packet, once a day: data{type:1, title, subTitle, description, giftList[{url, name, qty, id}]}, later data{type:0}. */
    private JSONObject dailyPacket(Request r) throws Exception {
        Account a = AccountCommands.auth(state, r);
        if (a == null) {
            return Request.result(AccountCommands.NOT_AUTHENTICATED);
        }
        if (ServerState.today().equals(a.packetDay)) {
            return Request.ok(Request.put(new JSONObject(), "type", 0));
        }
        a.packetDay = ServerState.today();
        JSONObject p = state.app.getJSONObject("dailyPacket");
        JSONObject data = new JSONObject();
        Request.put(data, "type", 1);
        Request.put(data, "title", p.optString("title"));
        Request.put(data, "subTitle", p.optString("subTitle"));
        Request.put(data, "description", p.optString("description"));
        Request.put(data, "giftList", give(a, p.getJSONArray("gifts")));
        return Request.ok(data);
    }

    /** Puts [{id, qty}] into the packet; returns them as [{url, name, qty, id}]. */
    private JSONArray give(Account a, JSONArray gifts) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < gifts.length(); i++) {
            JSONObject g = gifts.optJSONObject(i);
            int id = g.optInt("id");
            int qty = g.optInt("qty");
            JSONObject info = state.gift(id);
            state.addPacket(a, id, qty);
            JSONObject o = new JSONObject();
            Request.put(o, "url", imageHost() + id + ".png");
            Request.put(o, "name", info == null ? "" : info.optString("name"));
            Request.put(o, "qty", qty);
            Request.put(o, "id", id);
            out.put(o);
        }
        return out;
    }

    private static int leftDays(Account a) {
        long left = a.showCardUntil - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
    }

    /**
     * time=0 asks {result, coinBalance, leftDay}; time=N months buys: 101 too few coins, 171 no such
     * term. The card runs 30 days a month from now or from its current end.
     */
    private JSONObject buyShowCard(Request r) throws Exception {
        Account a = AccountCommands.auth(state, r);
        if (a == null) {
            return Request.result(AccountCommands.NOT_AUTHENTICATED);
        }
        long months = r.lng("time", -1);
        JSONObject card = state.app.getJSONObject("showCard");
        if (months != 0) {
            boolean offered = false;
            JSONArray terms = card.getJSONArray("months");
            for (int i = 0; i < terms.length(); i++) {
                offered |= terms.optLong(i) == months;
            }
            if (!offered) {
                return Request.result(171);
            }
            long price = card.optLong("monthPrice") * months;
            if (a.coins < price) {
                return Request.put(Request.result(101), "coinBalance", String.valueOf(a.coins));
            }
            a.coins -= price;
            a.showCardUntil = Math.max(a.showCardUntil, System.currentTimeMillis()) + months * 30 * DAY;
        }
        JSONObject o = Request.result(0);
        Request.put(o, "coinBalance", String.valueOf(a.coins));
        Request.put(o, "leftDay", leftDays(a));
        return o;
    }

    /** check=1 asks (0 not taken today, 146 taken); else takes it: 170 no show card, 146 already taken today. */
    private JSONObject showCardGift(Request r) throws Exception {
        Account a = AccountCommands.auth(state, r);
        if (a == null) {
            return Request.result(AccountCommands.NOT_AUTHENTICATED);
        }
        boolean taken = ServerState.today().equals(a.cardGiftDay);
        if (r.str("check").equals("1")) {
            return Request.result(taken ? 146 : 0);
        }
        if (leftDays(a) <= 0) {
            return Request.result(170);
        }
        if (taken) {
            return Request.result(146);
        }
        a.cardGiftDay = ServerState.today();
        JSONArray gifts = new JSONArray();
        gifts.put(state.app.getJSONObject("showCard").getJSONObject("dailyGift"));
        return Request.ok(give(a, gifts));
    }

    /** uid_onmic's tasks for today: data{singerInfo[{id, giftId, target, reward, progress, rewardStatus}]}. */
    private JSONObject taskInfo(Request r) throws Exception {
        if (AccountCommands.auth(state, r) == null) {
            return Request.result(AccountCommands.NOT_AUTHENTICATED);
        }
        Account singer = state.account(r.lng("uid_onmic", 0));
        if (singer == null || !singer.singer) {
            return Request.result(AccountCommands.BAD_REQUEST);
        }
        JSONArray tasks = state.app.getJSONArray("tasks");
        JSONArray out = new JSONArray();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject t = tasks.getJSONObject(i);
            int progress = 0;
            for (Sent e : state.sentSince(ServerState.since("day"))) {
                if (e.to == singer.uid && e.gift == t.optInt("giftId")) {
                    progress += e.num;
                }
            }
            JSONObject o = new JSONObject();
            Request.put(o, "id", t.optInt("id"));
            Request.put(o, "giftId", t.optInt("giftId"));
            Request.put(o, "target", t.optInt("target"));
            Request.put(o, "reward", t.optInt("reward"));
            Request.put(o, "progress", Math.min(progress, t.optInt("target")));
            Request.put(o, "rewardStatus", progress >= t.optInt("target") ? 1 : 0);
            out.put(o);
        }
        return Request.ok(Request.put(new JSONObject(), "singerInfo", out));
    }
}

// Stands in for the app's HTTP servers: what the home and discovery screens read. Singer lists
// (home page, load more, search, follows), banners, rankings, notices, plugins, the version check,
// the region and uploaded logs, all computed from the state at the time of the request.
package stub.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.server.ServerState.Account;
import stub.server.ServerState.Sent;

final class HomeCommands {
    /** PGetHomePageData's first page; PLoadMoreData pages on from there. */
    private static final int PAGE = 16;

    private final ServerState state;
    private final long startedAt = System.currentTimeMillis();

    HomeCommands(ServerState state) {
        this.state = state;
    }

    void addTo(Map<String, StubServer.Command> m) {
        m.put("PGetHomePageData", this::homePage);
        m.put("PLoadMoreData", this::loadMore);
        m.put("PGetBanner", this::banner);
        m.put("PSearchSinger", this::search);
        m.put("PGetFocusList", this::focusList);
        m.put("PCancelFocus", this::cancelFocus);
        m.put("PGetRankingData", this::ranking);
        m.put("PGetNotice", this::notices);
        m.put("PGetPluginInfo", this::plugins);
        m.put("PGetAppVersionNew", r -> Request.ok(state.offeredVersion()));
        m.put("PUploadException", this::uploadException);
    }

    /** get_region.php: {region}. */
    JSONObject region() {
        return Request.put(new JSONObject(), "region", state.app.optInt("region"));
    }

    /** Live first, then more people, then more charm. */
    private static final Comparator<Account> HOT = Comparator.comparing((Account a) -> !a.live)
            .thenComparing(a -> -a.people).thenComparing(a -> -a.charm).thenComparing(a -> a.uid);

    private List<Account> list(String type) {
        List<Account> list = new ArrayList<Account>();
        for (Account a : state.singers()) {
            if (type.equals("hot") || (type.equals("auth") && a.certified)) {
                list.add(a);
            }
        }
        list.sort(HOT);
        return list;
    }

    /** A singer as the lists carry it: numbers as strings, live "1"/"0", start_time see below. */
    static JSONObject singer(Account s) {
        JSONObject o = new JSONObject();
        Request.put(o, "uid", String.valueOf(s.uid));
        Request.put(o, "sid", String.valueOf(s.sid));
        Request.put(o, "cid", String.valueOf(s.cid));
        Request.put(o, "account", s.account);
        Request.put(o, "people", String.valueOf(s.people));
        Request.put(o, "img", s.image());
        Request.put(o, "nick", s.nick);
        Request.put(o, "ip", s.area);
        Request.put(o, "live_time", liveTime(s));
        Request.put(o, "live", s.live ? "1" : "0");
        // SingerSummary parses this with Integer.parseInt and shows it as HH:mm of new Date(ms):
        // the time of day (UTC ms since midnight) is what fits and shows the right clock time.
        Request.put(o, "start_time", s.live ? String.valueOf(s.liveStart % 86400000L) : "0");
        return o;
    }

    /** How long the singer has been live, "HH:MM"; "" when not live. */
    private static String liveTime(Account s) {
        if (!s.live) {
            return "";
        }
        long min = Math.max(0, System.currentTimeMillis() - s.liveStart) / 60000;
        return String.format(Locale.ROOT, "%02d:%02d", min / 60, min % 60);
    }

    private static JSONArray page(List<Account> list, int start, int len) {
        JSONArray a = new JSONArray();
        for (int i = Math.max(0, start); i < list.size() && i < start + len; i++) {
            a.put(singer(list.get(i)));
        }
        return a;
    }

    /** data{recommend{list}, hot, auth, liveRecent}. */
    private JSONObject homePage(Request r) {
        List<Account> live = new ArrayList<Account>();
        List<Account> recent = new ArrayList<Account>();
        for (Account a : state.singers()) {
            (a.live ? live : recent).add(a);
        }
        live.sort(Comparator.comparing((Account a) -> !a.recommend).thenComparing(HOT));
        recent.sort(Comparator.comparing((Account a) -> -a.lastLive));
        JSONObject data = new JSONObject();
        Request.put(data, "recommend", Request.put(new JSONObject(), "list", page(live, 0, 4)));
        Request.put(data, "hot", page(list("hot"), 0, PAGE));
        Request.put(data, "auth", page(list("auth"), 0, PAGE));
        Request.put(data, "liveRecent", page(recent, 0, PAGE));
        return Request.ok(data);
    }

    /** type hot/auth, start, len → data[[singers]]. */
    private JSONObject loadMore(Request r) {
        String type = r.str("type");
        if (!type.equals("hot") && !type.equals("auth")) {
            return Request.result(AccountCommands.BAD_REQUEST);
        }
        JSONArray pages = new JSONArray();
        pages.put(page(list(type), (int) r.lng("start", 0), (int) r.lng("len", PAGE)));
        return Request.ok(pages);
    }

    /** data{banner[{url, img, title, duration, singer?}]}; the singer only while that singer is live. */
    private JSONObject banner(Request r) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < state.banners.length(); i++) {
            JSONObject b = state.banners.getJSONObject(i);
            JSONObject o = new JSONObject();
            Request.put(o, "url", b.optString("url"));
            Request.put(o, "img", b.optString("img"));
            Request.put(o, "title", b.optString("title"));
            Request.put(o, "duration", b.optInt("duration", 3000));
            Account s = state.account(b.optLong("singer"));
            if (s != null && s.live) {
                JSONObject so = new JSONObject();
                Request.put(so, "uid", s.uid);
                Request.put(so, "sid", s.sid);
                Request.put(so, "cid", s.cid);
                Request.put(so, "nick", s.nick);
                Request.put(o, "singer", so);
            }
            list.put(o);
        }
        return Request.ok(Request.put(new JSONObject(), "banner", list));
    }

    /**
     * search (URL-encoded words): data{match: singers whose nick, account or uid holds every word,
     * session: singers whose room id or uid is the search}.
     */
    private JSONObject search(Request r) {
        String text = r.urlDecoded("search").trim().toLowerCase(Locale.ROOT);
        JSONArray match = new JSONArray();
        JSONArray session = new JSONArray();
        if (!text.isEmpty()) {
            String[] words = text.split("\\s+");
            for (Account s : list("hot")) {
                String hay = (s.nick + " " + s.account + " " + s.uid).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : words) {
                    all &= hay.contains(w);
                }
                if (all) {
                    match.put(singer(s));
                }
                if (text.equals(String.valueOf(s.sid)) || text.equals(String.valueOf(s.uid))) {
                    session.put(singer(s));
                }
            }
        }
        JSONObject data = new JSONObject();
        Request.put(data, "match", match);
        Request.put(data, "session", session);
        return Request.ok(data);
    }

    /** The signed-in user's follows: {result, list[{uid, sid, cid, liveTime, live, people, nick, face}]}. */
    private JSONObject focusList(Request r) {
        Account a = AccountCommands.auth(state, r);
        if (a == null) {
            return Request.result(AccountCommands.NOT_AUTHENTICATED);
        }
        JSONArray list = new JSONArray();
        for (long uid : a.follows) {
            Account s = state.account(uid);
            if (s == null) {
                continue;
            }
            JSONObject o = new JSONObject();
            Request.put(o, "uid", s.uid);
            Request.put(o, "sid", s.sid);
            Request.put(o, "cid", s.cid);
            Request.put(o, "liveTime", liveTime(s));
            Request.put(o, "live", s.live ? 1 : 0);
            Request.put(o, "people", s.people);
            Request.put(o, "nick", s.nick);
            Request.put(o, "face", s.image());
            list.put(o);
        }
        return Request.put(Request.result(0), "list", list);
    }

    /** singerUid → data{singerUid}; 1 when the user did not follow that singer. */
    private JSONObject cancelFocus(Request r) {
        Account a = AccountCommands.auth(state, r);
        if (a == null) {
            return Request.result(AccountCommands.NOT_AUTHENTICATED);
        }
        long singer = r.lng("singerUid", 0);
        if (!state.unfollow(a.uid, singer)) {
            return Request.result(AccountCommands.BAD_REQUEST);
        }
        return Request.ok(Request.put(new JSONObject(), "singerUid", singer));
    }

    /**
     * From the gifts sent: data{ranking{rich|singer Day|Week|Month List[{uid, nick, lvIcon, level,
     * score}]}, weekStar[{receive[top], send[top]}], giftList[{icon}]} (a week-star gift appears
     * only once someone sent it this week).
     */
    private JSONObject ranking(Request r) {
        JSONObject ranking = new JSONObject();
        String[] periods = {"day", "week", "month"};
        String[] names = {"Day", "Week", "Month"};
        for (int i = 0; i < periods.length; i++) {
            List<Sent> sent = state.sentSince(ServerState.since(periods[i]));
            Request.put(ranking, "rich" + names[i] + "List", top(sent, true, -1, 20));
            Request.put(ranking, "singer" + names[i] + "List", top(sent, false, -1, 20));
        }
        JSONArray weekStar = new JSONArray();
        JSONArray giftList = new JSONArray();
        JSONArray stars = state.gifts.optJSONArray("weekStar");
        List<Sent> week = state.sentSince(ServerState.since("week"));
        for (int i = 0; stars != null && i < stars.length(); i++) {
            int gift = stars.optInt(i);
            JSONArray receive = top(week, false, gift, 1);
            if (receive.length() == 0) {
                continue;
            }
            JSONObject star = new JSONObject();
            Request.put(star, "receive", receive);
            Request.put(star, "send", top(week, true, gift, 1));
            weekStar.put(star);
            giftList.put(Request.put(new JSONObject(), "icon", ShopCommands.imageHost() + gift + ".png"));
        }
        JSONObject data = new JSONObject();
        Request.put(data, "ranking", ranking);
        Request.put(data, "weekStar", weekStar);
        Request.put(data, "giftList", giftList);
        return Request.ok(data);
    }

    /** Senders (by coins) or receivers (by value); for one gift (gift >= 0) by count instead. */
    private JSONArray top(List<Sent> sent, boolean senders, int gift, int max) {
        Map<Long, Long> score = new HashMap<Long, Long>();
        for (Sent e : sent) {
            if (gift < 0 || e.gift == gift) {
                score.merge(senders ? e.from : e.to, gift < 0 ? e.value : e.num, Long::sum);
            }
        }
        List<Map.Entry<Long, Long>> list = new ArrayList<Map.Entry<Long, Long>>(score.entrySet());
        list.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
        JSONArray out = new JSONArray();
        for (Map.Entry<Long, Long> e : list) {
            Account a = state.account(e.getKey());
            if (a == null || out.length() >= max) {
                continue;
            }
            JSONObject o = new JSONObject();
            Request.put(o, "uid", a.uid);
            Request.put(o, "nick", a.nick);
            Request.put(o, "lvIcon", "");
            Request.put(o, "level", senders ? a.richLevel() : a.singerLevel());
            Request.put(o, "score", String.valueOf(e.getValue()));
            out.put(o);
        }
        return out;
    }

    /** data[{id, time, startTime, endTime, data: "{\"message\":…}"}]; times in seconds, counted from the server's start. */
    private JSONObject notices(Request r) throws Exception {
        JSONArray list = new JSONArray();
        long now = startedAt / 1000;
        for (int i = 0; i < state.notices.length(); i++) {
            JSONObject n = state.notices.getJSONObject(i);
            long time = now - n.optLong("agoMinutes") * 60;
            JSONObject o = new JSONObject();
            Request.put(o, "id", n.optInt("id"));
            Request.put(o, "time", time);
            Request.put(o, "startTime", time);
            Request.put(o, "endTime", time + n.optLong("days", 30) * 86400);
            Request.put(o, "data", Request.put(new JSONObject(), "message", n.optString("message")).toString());
            list.put(o);
        }
        return Request.ok(list);
    }

    /** {result, enable, data{channel[], discover[]}}. */
    private JSONObject plugins(Request r) {
        JSONObject data = new JSONObject();
        Request.put(data, "channel", state.plugins.optJSONArray("channel"));
        Request.put(data, "discover", state.plugins.optJSONArray("discover"));
        JSONObject o = Request.ok(data);
        Request.put(o, "enable", state.plugins.optInt("enable"));
        return o;
    }

    /** Log, feedback and crash uploads are kept under logs/ in the data folder. */
    private JSONObject uploadException(Request r) throws Exception {
        File dir = new File(state.dataDir, "logs");
        dir.mkdirs();
        String type = r.str("logType").replaceAll("[^A-Za-z0-9]", "");
        File f = new File(dir, System.currentTimeMillis() + "-" + (type.isEmpty() ? "log" : type) + ".txt");
        Files.write(f.toPath(), r.decoded.getBytes(StandardCharsets.UTF_8));
        return Request.result(0);
    }
}

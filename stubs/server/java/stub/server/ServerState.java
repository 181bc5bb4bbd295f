// Stands in for the app's HTTP servers (and is shared with the show-protocol stand-in): everything
// the servers remember. Accounts (login names, passwords, tokens, coins, profile, head photo,
// follows, gift packet), singers (accounts with a room and a live state) and the gifts sent.
// The first start seeds it from the sample folder (users.json, sent.json); after every change it
// is written to the data folder (accounts.json, sent.json), so a restart keeps it. The catalogue
// files (app.json, gifts.json, banners.json, notices.json, plugins.json) are read from the sample
// folder at each start; a newer app version is released by putting version.json in the data
// folder (see offeredVersion). Every method is synchronized on this object; callers that change an
// Account's fields directly hold the same lock and call saveIfChanged() afterwards.
package stub.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServerState {
    /** The suffix LoginApiImpl appends to account names. */
    public static final String ACCOUNT_SUFFIX = "@account.example";
    /** The face PersonInfo treats as "no head photo". */
    public static final String DEFAULT_FACE = "/img/default_face.png";
    public static final String IMAGE_HOST = "http://cdn.example";

    public static final class Account {
        public long uid;
        public String account = "";
        public String password = "";
        /** Local form, e.g. 0912345678; "" when no phone is bound. */
        public String phone = "";
        public String nick = "";
        public String sign = "";
        public String area = "";
        public String birthday = "19900101";
        public int sex;
        /** "resetAccount": the account name may still be chosen once (PResetAccount). */
        public boolean renamable;
        public boolean guest;
        /** Device id of a guest account ("" when the app sent none). */
        public String device = "";
        /** The Facebook token bound to this account, "" for none. */
        public String fbToken = "";
        /** Made by a Facebook sign-in and not yet given a phone account. */
        public boolean fbCreated;
        public long coins;
        /** Coins spent on gifts (rich level) and gift value received (singer level). */
        public long spent;
        public long charm;
        public int flower;
        public boolean singer;
        public boolean certified;
        public boolean recommend;
        public long sid;
        public long cid;
        public boolean live;
        public int people;
        public long liveStart;
        public long lastLive;
        /** Singer cover under the sample img folder, "" for none. */
        public String cover = "";
        /** Counts head-photo uploads; 0 means none. */
        public int faceVersion;
        public long showCardUntil;
        public String signDay = "";
        public String packetDay = "";
        public String cardGiftDay = "";
        public final List<String> tokens = new ArrayList<String>();
        public final LinkedHashSet<Long> follows = new LinkedHashSet<Long>();
        /** Gift id → count in the gift packet. */
        public final TreeMap<Integer, Integer> packet = new TreeMap<Integer, Integer>();
        /** Room for the show-protocol stand-in's own per-account data (mounts…); persisted as is. */
        public JSONObject extra = new JSONObject();

        public boolean isTemp() {
            return guest || fbCreated;
        }

        public int richLevel() {
            return level(spent, 26);
        }

        public int singerLevel() {
            return level(charm, 9);
        }

        /** The head photo's URL, the singer cover, or DEFAULT_FACE. */
        public String face() {
            if (faceVersion > 0) {
                return IMAGE_HOST + "/face/" + uid + ".jpg?v=" + faceVersion;
            }
            return cover.isEmpty() ? DEFAULT_FACE : IMAGE_HOST + "/img/" + cover;
        }

        /** The picture for singer lists. */
        public String image() {
            return cover.isEmpty() ? IMAGE_HOST + "/face/" + uid + ".png" : IMAGE_HOST + "/img/" + cover;
        }
    }

    public static final class Sent {
        public long time;
        public long from;
        public long to;
        public int gift;
        public int num;
        public long value;
    }

    private static final class Code {
        String code;
        long time;
    }

    final File sampleDir;
    public final File dataDir;
    final JSONObject app;
    final JSONObject gifts;
    final JSONArray banners;
    final JSONArray notices;
    final JSONObject plugins;

    private final Map<Long, Account> accounts = new TreeMap<Long, Account>();
    private final List<Sent> sent = new ArrayList<Sent>();
    private final Map<String, Code> codes = new HashMap<String, Code>();
    private final Map<String, String> lastCodes = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private long nextUid = 100001;
    private String saved = "";

    public ServerState(File sampleDir, File dataDir) throws IOException {
        this.sampleDir = sampleDir;
        this.dataDir = dataDir;
        try {
            app = new JSONObject(read(new File(sampleDir, "app.json")));
            gifts = new JSONObject(read(new File(sampleDir, "gifts.json")));
            banners = new JSONArray(read(new File(sampleDir, "banners.json")));
            notices = new JSONArray(read(new File(sampleDir, "notices.json")));
            plugins = new JSONObject(read(new File(sampleDir, "plugins.json")));
        } catch (org.json.JSONException e) {
            throw new IOException("bad catalogue in " + sampleDir + ": " + e, e);
        }
        dataDir.mkdirs();
        File saved = new File(dataDir, "accounts.json");
        try {
            if (saved.exists()) {
                JSONObject o = new JSONObject(read(saved));
                nextUid = o.getLong("nextUid");
                load(o.getJSONArray("accounts"), 0);
                load(new JSONArray(read(new File(dataDir, "sent.json"))));
            } else {
                load(new JSONArray(read(new File(sampleDir, "users.json"))), System.currentTimeMillis());
                load(new JSONArray(read(new File(sampleDir, "sent.json"))));
                for (Account a : accounts.values()) {
                    nextUid = Math.max(nextUid, a.uid + 1);
                }
            }
        } catch (Exception e) {
            throw new IOException("bad state in " + dataDir + " or " + sampleDir + ": " + e, e);
        }
        saveIfChanged();
    }

    // ---- accounts ----

    public synchronized Account account(long uid) {
        return accounts.get(uid);
    }

    public synchronized List<Account> accounts() {
        return new ArrayList<Account>(accounts.values());
    }

    public synchronized List<Account> singers() {
        List<Account> list = new ArrayList<Account>();
        for (Account a : accounts.values()) {
            if (a.singer) {
                list.add(a);
            }
        }
        return list;
    }

    /** A new account with the starting coins; the caller fills in the rest. */
    public synchronized Account newAccount() {
        Account a = new Account();
        a.uid = nextUid++;
        a.coins = app.optLong("newAccountCoins");
        a.nick = "User" + a.uid;
        a.account = String.valueOf(a.uid);
        accounts.put(a.uid, a);
        return a;
    }

    /**
     * The account a login name names: the account name (without ACCOUNT_SUFFIX, any case) or a
     * bound phone in local (0912345678) or 886 form. Null when there is none.
     */
    public synchronized Account findLogin(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        if (n.toLowerCase().endsWith(ACCOUNT_SUFFIX)) {
            n = n.substring(0, n.length() - ACCOUNT_SUFFIX.length());
        }
        for (Account a : accounts.values()) {
            if (!a.account.isEmpty() && a.account.equalsIgnoreCase(n)) {
                return a;
            }
        }
        String phone = localPhone(n);
        return phone.isEmpty() ? null : byPhone(phone);
    }

    public synchronized Account byPhone(String localPhone) {
        for (Account a : accounts.values()) {
            if (!a.phone.isEmpty() && a.phone.equals(localPhone)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account byFbToken(String fbToken) {
        for (Account a : accounts.values()) {
            if (!a.fbToken.isEmpty() && a.fbToken.equals(fbToken)) {
                return a;
            }
        }
        return null;
    }

    /** The account when the token is one issued to it, else null. */
    public synchronized Account byToken(long uid, String token) {
        Account a = accounts.get(uid);
        return a != null && token != null && a.tokens.contains(token) ? a : null;
    }

    /** A fresh token for the account (the last 16 stay valid). */
    public synchronized String issueToken(Account a) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        a.tokens.add(sb.toString());
        while (a.tokens.size() > 16) {
            a.tokens.remove(0);
        }
        saveIfChanged();
        return sb.toString();
    }

    public synchronized int fans(long uid) {
        int n = 0;
        for (Account a : accounts.values()) {
            if (a.follows.contains(uid)) {
                n++;
            }
        }
        return n;
    }

    // ---- follows, live state, gifts ----

    /** False when the singer is unknown or is the user. */
    public synchronized boolean follow(long uid, long singerUid) {
        Account a = accounts.get(uid);
        Account s = accounts.get(singerUid);
        if (a == null || s == null || uid == singerUid) {
            return false;
        }
        a.follows.add(singerUid);
        saveIfChanged();
        return true;
    }

    /** False when the user did not follow the singer. */
    public synchronized boolean unfollow(long uid, long singerUid) {
        Account a = accounts.get(uid);
        boolean removed = a != null && a.follows.remove(singerUid);
        saveIfChanged();
        return removed;
    }

    public synchronized void setLive(long uid, boolean live, int people) {
        Account a = accounts.get(uid);
        if (a == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (live && !a.live) {
            a.liveStart = now;
        }
        if (!live && a.live) {
            a.lastLive = now;
        }
        a.live = live;
        a.people = Math.max(0, people);
        saveIfChanged();
    }

    /** The catalogue entry of a gift, or null. */
    public synchronized JSONObject gift(int id) {
        JSONArray cats = gifts.optJSONArray("categories");
        for (int i = 0; cats != null && i < cats.length(); i++) {
            JSONArray list = cats.optJSONObject(i).optJSONArray("list");
            for (int j = 0; list != null && j < list.length(); j++) {
                if (list.optJSONObject(j).optInt("id") == id) {
                    return list.optJSONObject(j);
                }
            }
        }
        return null;
    }

    /**
     * Sends num of a gift: bought with coins when buy, else taken from the packet. 0 on success,
     * or the codes the app's TipTextHelper knows: 101 too few coins, 102 too few in the packet,
     * 103 no such singer, 106 no such gift or user, 107 to oneself.
     */
    public synchronized int sendGift(long from, long to, int giftId, int num, boolean buy) {
        Account a = accounts.get(from);
        Account s = accounts.get(to);
        JSONObject g = gift(giftId);
        if (a == null || g == null || num <= 0) {
            return 106;
        }
        if (s == null) {
            return 103;
        }
        if (from == to) {
            return 107;
        }
        long value = g.optLong("price") * num;
        if (buy) {
            if (a.coins < value) {
                return 101;
            }
            a.coins -= value;
            a.spent += value;
        } else {
            Integer have = a.packet.get(giftId);
            if (have == null || have < num) {
                return 102;
            }
            addPacket(a, giftId, -num);
        }
        s.charm += value;
        Sent e = new Sent();
        e.time = System.currentTimeMillis();
        e.from = from;
        e.to = to;
        e.gift = giftId;
        e.num = num;
        e.value = value;
        sent.add(e);
        saveIfChanged();
        return 0;
    }

    public synchronized void addPacket(Account a, int giftId, int num) {
        int n = (a.packet.containsKey(giftId) ? a.packet.get(giftId) : 0) + num;
        if (n > 0) {
            a.packet.put(giftId, n);
        } else {
            a.packet.remove(giftId);
        }
    }

    /** Gifts sent since the given time, oldest first. */
    public synchronized List<Sent> sentSince(long since) {
        List<Sent> list = new ArrayList<Sent>();
        for (Sent e : sent) {
            if (e.time >= since) {
                list.add(e);
            }
        }
        return list;
    }

    // ---- verify codes (SMS cannot be sent: the code goes to standard output) ----

    /**
     * Makes a 6-digit code for a phone and a purpose ("register", "bind", "password"). While the
     * last one is younger than a minute it is kept and null is returned (the app's 1027).
     */
    public synchronized String newVerifyCode(String purpose, String phone) {
        String key = purpose + ":" + phone;
        Code old = codes.get(key);
        long now = System.currentTimeMillis();
        if (old != null && now - old.time < 60000) {
            System.out.println("[stub-server] verify code for " + phone + " (" + purpose + ") still valid: " + old.code);
            return null;
        }
        Code c = new Code();
        c.code = String.format("%06d", random.nextInt(1000000));
        c.time = now;
        codes.put(key, c);
        lastCodes.put(phone, c.code);
        System.out.println("[stub-server] verify code for " + phone + " (" + purpose + "): " + c.code);
        return c.code;
    }

    /** The code last made for this phone (any purpose), or null: what the SMS would have said. */
    public synchronized String lastVerifyCode(String phone) {
        return lastCodes.get(localPhone(phone).isEmpty() ? phone : localPhone(phone));
    }

    /** The live code for a phone and purpose: null when none was made, "" when it has expired. */
    synchronized String verifyCode(String purpose, String phone) {
        Code c = codes.get(purpose + ":" + phone);
        if (c == null) {
            return null;
        }
        return System.currentTimeMillis() - c.time > app.optLong("verifyCodeSeconds", 600) * 1000 ? "" : c.code;
    }

    synchronized void useVerifyCode(String purpose, String phone) {
        codes.remove(purpose + ":" + phone);
    }

    // ---- helpers ----

    /** "0912345678" for 0912345678 or 8860912345678, else "". */
    public static String localPhone(String s) {
        String t = s == null ? "" : s.trim();
        if (t.length() == 13 && t.startsWith("886")) {
            t = t.substring(3);
        }
        return t.matches("09[0-9]{8}") ? t : "";
    }

    /** 0 below 100, then one level each time the value doubles (plus 100), up to max. */
    public static int level(long value, int max) {
        int l = 0;
        long need = 100;
        while (value >= need && l < max) {
            l++;
            need = need * 2 + 100;
        }
        return l;
    }

    public static String today() {
        return LocalDate.now().toString();
    }

    /** Start of today, of this week (Monday) and of this month, in ms. */
    public static long since(String period) {
        LocalDate d = LocalDate.now();
        if (period.equals("week")) {
            d = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        } else if (period.equals("month")) {
            d = d.withDayOfMonth(1);
        }
        return d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    // ---- app versions ----

    /**
     * The version the update server offers: version.json in the data folder once a newer one was
     * released there (by release() or by hand, same fields as app.json's "version"), else app.json's.
     */
    public synchronized JSONObject offeredVersion() throws Exception {
        File f = new File(dataDir, "version.json");
        return f.exists() ? new JSONObject(read(f)) : app.getJSONObject("version");
    }

    /** Releases a version: from now on the update server offers it. */
    public synchronized void release(JSONObject version) throws IOException {
        write(new File(dataDir, "version.json"), version.toString());
    }

    // ---- persistence ----

    /** Writes accounts.json and sent.json when something changed since the last write. */
    public synchronized void saveIfChanged() {
        JSONArray list = new JSONArray();
        for (Account a : accounts.values()) {
            list.put(toJson(a));
        }
        JSONObject o = new JSONObject();
        Request.put(o, "nextUid", nextUid);
        Request.put(o, "accounts", list);
        JSONArray log = new JSONArray();
        for (Sent e : sent) {
            JSONObject j = new JSONObject();
            Request.put(j, "time", e.time);
            Request.put(j, "from", e.from);
            Request.put(j, "to", e.to);
            Request.put(j, "gift", e.gift);
            Request.put(j, "num", e.num);
            Request.put(j, "value", e.value);
            log.put(j);
        }
        String text;
        String logText;
        try {
            text = o.toString(1);
            logText = log.toString(1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (text.equals(saved)) {
            return;
        }
        try {
            write(new File(dataDir, "sent.json"), logText);
            write(new File(dataDir, "accounts.json"), text);
            saved = text;
        } catch (IOException e) {
            System.out.println("[stub-server] could not save state: " + e);
        }
    }

    private static JSONObject toJson(Account a) {
        JSONObject o = new JSONObject();
        Request.put(o, "uid", a.uid);
        Request.put(o, "account", a.account);
        Request.put(o, "password", a.password);
        Request.put(o, "phone", a.phone);
        Request.put(o, "nick", a.nick);
        Request.put(o, "sign", a.sign);
        Request.put(o, "area", a.area);
        Request.put(o, "birthday", a.birthday);
        Request.put(o, "sex", a.sex);
        Request.put(o, "renamable", a.renamable);
        Request.put(o, "guest", a.guest);
        Request.put(o, "device", a.device);
        Request.put(o, "fbToken", a.fbToken);
        Request.put(o, "fbCreated", a.fbCreated);
        Request.put(o, "coins", a.coins);
        Request.put(o, "spent", a.spent);
        Request.put(o, "charm", a.charm);
        Request.put(o, "flower", a.flower);
        Request.put(o, "singer", a.singer);
        Request.put(o, "certified", a.certified);
        Request.put(o, "recommend", a.recommend);
        Request.put(o, "sid", a.sid);
        Request.put(o, "cid", a.cid);
        Request.put(o, "live", a.live);
        Request.put(o, "people", a.people);
        Request.put(o, "liveStart", a.liveStart);
        Request.put(o, "lastLive", a.lastLive);
        Request.put(o, "cover", a.cover);
        Request.put(o, "faceVersion", a.faceVersion);
        Request.put(o, "showCardUntil", a.showCardUntil);
        Request.put(o, "signDay", a.signDay);
        Request.put(o, "packetDay", a.packetDay);
        Request.put(o, "cardGiftDay", a.cardGiftDay);
        Request.put(o, "tokens", new JSONArray(a.tokens));
        Request.put(o, "follows", new JSONArray(a.follows));
        JSONObject packet = new JSONObject();
        for (Map.Entry<Integer, Integer> e : a.packet.entrySet()) {
            Request.put(packet, String.valueOf(e.getKey()), e.getValue());
        }
        Request.put(o, "packet", packet);
        Request.put(o, "extra", a.extra);
        return o;
    }

    /**
     * Reads accounts. With seedTime > 0 (the sample) "liveMinutes"/"offlineMinutes" give the
     * live start and last live time relative to it.
     */
    private void load(JSONArray list, long seedTime) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Account a = new Account();
            a.uid = o.getLong("uid");
            a.account = o.optString("account", String.valueOf(a.uid));
            a.password = o.optString("password");
            a.phone = o.optString("phone");
            a.nick = o.optString("nick", "User" + a.uid);
            a.sign = o.optString("sign");
            a.area = o.optString("area");
            a.birthday = o.optString("birthday", a.birthday);
            a.sex = o.optInt("sex");
            a.renamable = o.optBoolean("renamable");
            a.guest = o.optBoolean("guest");
            a.device = o.optString("device");
            a.fbToken = o.optString("fbToken");
            a.fbCreated = o.optBoolean("fbCreated");
            a.coins = o.optLong("coins");
            a.spent = o.optLong("spent");
            a.charm = o.optLong("charm");
            a.flower = o.optInt("flower");
            a.singer = o.optBoolean("singer");
            a.certified = o.optBoolean("certified");
            a.recommend = o.optBoolean("recommend");
            a.sid = o.optLong("sid");
            a.cid = o.optLong("cid");
            a.live = o.optBoolean("live");
            a.people = o.optInt("people");
            a.liveStart = o.optLong("liveStart");
            a.lastLive = o.optLong("lastLive");
            if (seedTime > 0) {
                a.liveStart = a.live ? seedTime - o.optLong("liveMinutes") * 60000 : 0;
                a.lastLive = a.live ? 0 : seedTime - o.optLong("offlineMinutes") * 60000;
            }
            a.cover = o.optString("cover");
            a.faceVersion = o.optInt("faceVersion");
            a.showCardUntil = o.optLong("showCardUntil");
            a.signDay = o.optString("signDay");
            a.packetDay = o.optString("packetDay");
            a.cardGiftDay = o.optString("cardGiftDay");
            JSONArray tokens = o.optJSONArray("tokens");
            for (int j = 0; tokens != null && j < tokens.length(); j++) {
                a.tokens.add(tokens.getString(j));
            }
            JSONArray follows = o.optJSONArray("follows");
            for (int j = 0; follows != null && j < follows.length(); j++) {
                a.follows.add(follows.getLong(j));
            }
            JSONObject packet = o.optJSONObject("packet");
            if (packet != null) {
                for (Iterator<String> it = packet.keys(); it.hasNext(); ) {
                    String k = it.next();
                    a.packet.put(Integer.valueOf(k), packet.getInt(k));
                }
            }
            JSONObject extra = o.optJSONObject("extra");
            a.extra = extra == null ? new JSONObject() : extra;
            accounts.put(a.uid, a);
        }
    }

    /** Reads gifts sent; an "ago" (seconds, in the sample) counts back from now. */
    private void load(JSONArray list) throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Sent e = new Sent();
            e.time = o.has("ago") ? now - o.getLong("ago") * 1000 : o.getLong("time");
            e.from = o.getLong("from");
            e.to = o.getLong("to");
            e.gift = o.getInt("gift");
            e.num = o.getInt("num");
            JSONObject g = gift(e.gift);
            e.value = o.has("value") ? o.getLong("value") : (g == null ? 0 : g.optLong("price") * e.num);
            sent.add(e);
        }
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File f, String text) throws IOException {
        File tmp = new File(f.getPath() + ".tmp");
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}

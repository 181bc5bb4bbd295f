// Stands in for the app's show server: the protocol its native library librcshow-jni speaks (the
// library's stand-in is stubs/rcshow-jni). Login, kick-off, rooms and room chat, the show/gift (6),
// flower (2) and video (7) plugins, and IM (friends, private messages, friend requests). Every
// answer comes from ServerState (accounts the HTTP side registered, follows, coins, gifts sent) and
// the request. TCP on 127.0.0.1, port 7788 ($RCSHOW_PORT or -Dstub.server.showPort); one UTF-8 text
// line per message, so a person can play a second user with `nc 127.0.0.1 7788`.
//
// Lines a client sends. In free text (always the last field) \n, \r and \\ stand for a line
// break, a carriage return and a backslash.
//   login ACCOUNT PASSWORD   an account name (the app adds @account.example) or a bound phone
//   token UID TOKEN [KIND]   a token the HTTP side issued (register, guest, Facebook)
//   logout | ping | help
//   join SID CID             enter the room of the singer with that room id (e.g. join 20001 20001)
//   leave
//   text TEXT                room chat, delivered to everyone in the room (the sender too)
//   plugin ID JSON           {"cmd":"P...",...} to plugin 6 (show, gifts), 2 (flowers), 7 (video)
//   kick UID REASON | mute UID | unmute UID     room owner or manager
//   admin UID | unadmin UID  room owner
//   live on|off              a singer starts or ends a show (followers online are told)
//   im login UID | im logout
//   im msg UID MSGID TEXT    private message (kept until UID is online)
//   im add UID TEXT          ask UID for friendship
//   im reply UID 1|0         accept or refuse UID's request
//   im remove UID            end a friendship
//   im invite UID            invite UID to the room you are in
// Lines the server sends; the library calls the listener method of the same name:
//   onGetUid UID, onGetToken TYPE KIND TOKEN, onLogin CODE (200; 403 wrong password; 404 no such
//   account), onKickOff (the account logged in elsewhere), onNotification 0 JSON (a followed
//   singer went live), onJoinRoom CODE (200; 403 not logged in; 404 no such room), onUserInit UID
//   SEX ROLE NICK (each user present, you too; ROLE 255 owner, 200 manager, 0), onUserJoin UID SEX
//   ROLE NICK, onUserLeave UID, onLeaveRoom CODE (you were put out), onTextChat UID TEXT,
//   onPluginResponse ID JSON, onUserKickOff ADMIN UID, onDisableText ADMIN UID, onEnableText ADMIN
//   UID, onAddManager UID, onRemoveManager UID, onContected, onContactList UID TOTAL INDEX CHUNK,
//   onFriendOnline UID, onFriendOffline UID, onTextMessage UID TEXT, onTextMessageSent MSGID,
//   onFriendRequest UID XML, onFriendRequestReply UID 1|0, onFriendAdd UID, onFriendRemove UID,
//   onInviteMessage UID JSON; and "# ..." notes for a person (the library ignores them). leave and
//   logout get no answer. Plugin answers are {"cmd":"R...",...} to the asker and {"cmd":"B...",...}
//   to the room (BSendGift, BFlower, BEnterChannel, BMicOn on 6; BStreamBegin/End on 7).
// Example, as Bob beside the app's user Amy (10101) in Mia's room:
//   login fan_bob 123456 / join 20001 20001 / text hello / im msg 10101 1 hi Amy / im add 10101 hi
package stub.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.server.ServerState.Account;
import stub.server.ServerState.Sent;

public final class ShowServer {
    public static final int DEFAULT_PORT = 7788;

    static final int ROLE_OWNER = 255;
    static final int ROLE_MANAGER = 200;
    /** A new flower every FLOWER_SECONDS, at most MAX_FLOWERS waiting. */
    private static final int FLOWER_SECONDS = 180;
    private static final int MAX_FLOWERS = 5;
    private static final int CONTACT_CHUNK = 200;
    private static final long DAY = 86400000L;
    private static final String STREAM = "demo";
    private static final String MOUNT_IMAGES = "http://media.example/image/mount/";

    private final ServerState state;
    private final ServerSocket serverSocket;
    private final String rtmpUrl;
    /** Everything below is guarded by state's lock, the one the HTTP side takes. */
    private final Map<Long, Session> online = new HashMap<Long, Session>();
    private final Map<Long, Room> rooms = new HashMap<Long, Room>();
    private final Set<Session> sessions = new HashSet<Session>();
    private volatile boolean stopped;

    /** $RCSHOW_PORT, else 7788. */
    public static int defaultPort() {
        try {
            return Integer.parseInt(System.getenv("RCSHOW_PORT").trim());
        } catch (Exception e) {
            return DEFAULT_PORT;
        }
    }

    private ShowServer(ServerState state, ServerSocket serverSocket, int rtmpPort) {
        this.state = state;
        this.serverSocket = serverSocket;
        this.rtmpUrl = "rtmp://127.0.0.1:" + rtmpPort + "/live";
    }

    /** Listens on 127.0.0.1:port (0: a free port, see port()); rtmpPort goes into play URLs. */
    public static ShowServer start(ServerState state, int port, int rtmpPort) throws IOException {
        final ShowServer s = new ShowServer(state,
                new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), rtmpPort);
        Thread t = new Thread(s::accept, "show-accept");
        t.setDaemon(true);
        t.start();
        log("listening on 127.0.0.1:" + s.port());
        return s;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (state) {
            for (Session s : new ArrayList<Session>(sessions)) {
                s.close();
            }
        }
    }

    private void accept() {
        while (!stopped) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (!stopped) {
                    log("accept failed: " + e);
                }
                return;
            }
            Session s = new Session(socket);
            synchronized (state) {
                sessions.add(s);
            }
            Thread reader = new Thread(s::read, "show-client-" + socket.getPort());
            reader.setDaemon(true);
            reader.start();
        }
    }

    private static void log(String message) {
        System.out.println("[show] " + message);
    }

    // ---- connections ----

    private static final String CLOSE = new String("close");

    /** One client connection: a reader thread, and a writer thread draining the queue. */
    private final class Session {
        final Socket socket;
        final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<String>();
        Account account;
        Room room;
        boolean im;
        boolean closed;

        Session(Socket socket) {
            this.socket = socket;
            Thread writer = new Thread(this::write, "show-writer-" + socket.getPort());
            writer.setDaemon(true);
            writer.start();
        }

        long uid() {
            return account == null ? 0 : account.uid;
        }

        void send(String line) {
            if (!closed) {
                out.add(line);
            }
        }

        /** Closes after the lines already queued have gone out. */
        void close() {
            if (!closed) {
                closed = true;
                out.add(CLOSE);
            }
        }

        private void write() {
            try (Writer w = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
                while (true) {
                    String line = out.take();
                    if (line == CLOSE) {
                        break;
                    }
                    w.write(line);
                    w.write('\n');
                    if (out.isEmpty()) {
                        w.flush();
                    }
                }
            } catch (Exception e) {
                // the reader sees the end too
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        private void read() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.endsWith("\r")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    synchronized (state) {
                        try {
                            handle(this, line);
                        } catch (Exception e) {
                            log("error on \"" + line + "\": " + e);
                            send("# error: " + e);
                        }
                        state.saveIfChanged();
                    }
                }
            } catch (IOException e) {
                // connection gone
            }
            synchronized (state) {
                drop(this);
                sessions.remove(this);
                close();
            }
        }
    }

    /** A singer's room and who is in it. */
    private static final class Room {
        final Account singer;
        final LinkedHashSet<Session> members = new LinkedHashSet<Session>();
        final Set<Long> muted = new HashSet<Long>();

        Room(Account singer) {
            this.singer = singer;
        }

        void broadcast(String line) {
            for (Session m : members) {
                m.send(line);
            }
        }
    }

    // ---- line helpers ----

    /** Free text for the wire: \\, \n, \r. */
    static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    /** The inverse of esc; any other backslash stays as typed. */
    static String unesc(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && "\\nr".indexOf(s.charAt(i + 1)) >= 0) {
                char n = s.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : '\\');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Splits off the first word: {word, rest}; the rest keeps its spaces. */
    private static String[] word(String s) {
        int sp = s.indexOf(' ');
        return sp < 0 ? new String[] {s, ""} : new String[] {s.substring(0, sp), s.substring(sp + 1)};
    }

    private static long num(String s) {
        return Long.parseLong(s.trim());
    }

    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Request.put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static String userLine(String name, Session s, Room r) {
        return name + " " + s.uid() + " " + s.account.sex + " " + role(s.account, r) + " " + esc(s.account.nick);
    }

    /** JSON for the wire: escaped, and "/" left as it is (org.json writes "\/"), for a person to read. */
    private static String js(JSONObject o) {
        return esc(o.toString().replace("\\/", "/"));
    }

    private static void reply(Session s, int id, JSONObject o) {
        s.send("onPluginResponse " + id + " " + js(o));
    }

    private static void broadcast(Room r, int id, JSONObject o) {
        r.broadcast("onPluginResponse " + id + " " + js(o));
    }

    // ---- per-account data kept in Account.extra ----

    private static Set<Long> uidSet(Account a, String key) {
        Set<Long> set = new LinkedHashSet<Long>();
        JSONArray arr = a.extra.optJSONArray(key);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            set.add(arr.optLong(i));
        }
        return set;
    }

    private static void putUidSet(Account a, String key, Set<Long> set) {
        Request.put(a.extra, key, new JSONArray(set));
    }

    private static JSONObject object(Account a, String key) {
        JSONObject o = a.extra.optJSONObject(key);
        if (o == null) {
            o = new JSONObject();
            Request.put(a.extra, key, o);
        }
        return o;
    }

    private static int role(Account a, Room r) {
        if (a.uid == r.singer.uid) {
            return ROLE_OWNER;
        }
        return uidSet(r.singer, "managers").contains(a.uid) ? ROLE_MANAGER : 0;
    }

    // ---- the commands ----

    private void handle(Session s, String line) throws Exception {
        String[] w = word(line);
        String cmd = w[0];
        log((s.account == null ? "-" : String.valueOf(s.uid())) + " " + (cmd.equals("login") ? "login " + word(w[1])[0] + " ***" : line));
        switch (cmd) {
            case "help":
                for (String h : HELP) {
                    s.send("# " + h);
                }
                return;
            case "login":
                login(s, w[1]);
                return;
            case "token":
                token(s, w[1]);
                return;
            case "ping":
                return;
            default:
                break;
        }
        if (s.account == null) {
            if (cmd.equals("join")) {
                s.send("onJoinRoom 403");
            }
            s.send("# log in first (login ACCOUNT PASSWORD)");
            return;
        }
        switch (cmd) {
            case "logout":
                drop(s);
                return;
            case "join":
                String[] ids = word(w[1]);
                join(s, num(ids[0]), num(ids[1]));
                return;
            case "leave":
                leave(s);
                return;
            case "text":
                text(s, unesc(w[1]));
                return;
            case "plugin":
                String[] p = word(w[1]);
                plugin(s, (int) num(p[0]), new JSONObject(unesc(p[1])));
                return;
            case "kick":
            case "mute":
            case "unmute":
            case "admin":
            case "unadmin":
                manage(s, cmd, num(word(w[1])[0]));
                return;
            case "live":
                live(s, w[1].trim().equals("on"));
                return;
            case "im":
                im(s, word(w[1]));
                return;
            default:
                s.send("# unknown command " + cmd + " (help lists them)");
        }
    }

    private static final String[] HELP = {
        "login ACCOUNT PASSWORD | token UID TOKEN | logout | ping",
        "join SID CID | leave | text TEXT | plugin ID JSON",
        "kick UID REASON | mute UID | unmute UID | admin UID | unadmin UID | live on|off",
        "im login UID | im logout | im msg UID MSGID TEXT | im add UID TEXT | im reply UID 1|0 | im remove UID | im invite UID",
    };

    // ---- login ----

    private void login(Session s, String args) {
        String[] w = word(args);
        Account a = state.findLogin(w[0]);
        if (a == null) {
            s.send("onLogin 404");
            return;
        }
        if (a.password.isEmpty() || !a.password.equals(unesc(w[1]))) {
            s.send("onLogin 403");
            return;
        }
        loggedIn(s, a, 0, "account", state.issueToken(a));
    }

    private void token(Session s, String args) {
        String[] w = word(args);
        String[] t = word(w[1]);
        long uid = num(w[0]);
        Account a = state.byToken(uid, t[0]);
        if (a == null) {
            s.send("onLogin " + (state.account(uid) == null ? 404 : 403));
            return;
        }
        loggedIn(s, a, 1, t[1].trim().isEmpty() ? "link" : t[1].trim(), t[0]);
    }

    /** The session becomes the account's; a session it had elsewhere is kicked off. */
    private void loggedIn(Session s, Account a, int type, String kind, String token) {
        if (s.account != null) {
            drop(s);
        }
        Session old = online.get(a.uid);
        if (old != null && old != s) {
            old.send("onKickOff");
            drop(old);
            old.close();
        }
        s.account = a;
        online.put(a.uid, s);
        s.send("onGetUid " + a.uid);
        s.send("onGetToken " + type + " " + kind + " " + token);
        s.send("onLogin 200");
    }

    /** Out of the room and IM; the session is nobody's again. */
    private void drop(Session s) {
        if (s.account == null) {
            return;
        }
        leave(s);
        imOffline(s);
        if (online.get(s.uid()) == s) {
            online.remove(s.uid());
        }
        s.account = null;
    }

    // ---- rooms ----

    private Account singerOfRoom(long sid, long cid) {
        for (Account a : state.singers()) {
            if (a.sid == sid && a.cid == cid) {
                return a;
            }
        }
        return null;
    }

    private void join(Session s, long sid, long cid) {
        Account singer = singerOfRoom(sid, cid);
        if (singer == null) {
            s.send("onJoinRoom 404");
            return;
        }
        leave(s);
        Room r = rooms.get(singer.uid);
        if (r == null) {
            r = new Room(singer);
            rooms.put(singer.uid, r);
        }
        r.members.add(s);
        s.room = r;
        s.send("onJoinRoom 200");
        for (Session m : r.members) {
            s.send(userLine("onUserInit", m, r));
        }
        for (Session m : r.members) {
            if (m != s) {
                m.send(userLine("onUserJoin", s, r));
            }
        }
    }

    private void leave(Session s) {
        Room r = s.room;
        if (r == null) {
            return;
        }
        r.members.remove(s);
        s.room = null;
        r.broadcast("onUserLeave " + s.uid());
        if (r.members.isEmpty()) {
            rooms.remove(r.singer.uid);
        }
    }

    private void text(Session s, String text) {
        if (s.room == null) {
            s.send("# not in a room");
        } else if (s.room.muted.contains(s.uid())) {
            s.send("# you may not chat here now");
        } else {
            s.room.broadcast("onTextChat " + s.uid() + " " + esc(text));
        }
    }

    /** kick, mute, unmute (owner or manager), admin, unadmin (owner). */
    private void manage(Session s, String cmd, long uid) {
        Room r = s.room;
        int myRole = r == null ? 0 : role(s.account, r);
        boolean ownerOnly = cmd.equals("admin") || cmd.equals("unadmin");
        Account target = state.account(uid);
        if (r == null || myRole < (ownerOnly ? ROLE_OWNER : ROLE_MANAGER) || target == null
                || (!ownerOnly && role(target, r) >= myRole)) {
            s.send("# not allowed");
            return;
        }
        switch (cmd) {
            case "kick":
                Session t = online.get(uid);
                if (t == null || t.room != r) {
                    s.send("# " + uid + " is not in the room");
                    return;
                }
                r.broadcast("onUserKickOff " + s.uid() + " " + uid);
                leave(t);
                t.send("onLeaveRoom 1");
                return;
            case "mute":
                r.muted.add(uid);
                r.broadcast("onDisableText " + s.uid() + " " + uid);
                return;
            case "unmute":
                r.muted.remove(uid);
                r.broadcast("onEnableText " + s.uid() + " " + uid);
                return;
            default:
                Set<Long> managers = uidSet(r.singer, "managers");
                if (cmd.equals("admin")) {
                    managers.add(uid);
                } else {
                    managers.remove(uid);
                }
                putUidSet(r.singer, "managers", managers);
                r.broadcast((cmd.equals("admin") ? "onAddManager " : "onRemoveManager ") + uid);
        }
    }

    /** A singer goes live or off: the room hears of it, followers online get a notification. */
    private void live(Session s, boolean on) {
        Account a = s.account;
        if (!a.singer) {
            s.send("# only a singer can go live");
            return;
        }
        boolean was = a.live;
        Room r = rooms.get(a.uid);
        state.setLive(a.uid, on, on ? Math.max(a.people, r == null ? 0 : r.members.size()) : 0);
        if (r != null) {
            broadcast(r, 7, json("cmd", on ? "BStreamBegin" : "BStreamEnd", "stream", STREAM));
            if (on) {
                broadcast(r, 6, json("cmd", "BMicOn", "SingerInfo", singerInfo(a)));
            }
        }
        if (on && !was) {
            String info = js(json("uid", a.uid, "sid", a.sid, "cid", a.cid, "type", 0, "nick", a.nick));
            for (Session f : online.values()) {
                if (f.account.follows.contains(a.uid)) {
                    f.send("onNotification 0 " + info);
                }
            }
        }
        s.send("# live " + (on ? "on" : "off"));
    }

    // ---- plugins ----

    private void plugin(Session s, int id, JSONObject req) {
        String cmd = req.optString("cmd");
        Room r = s.room;
        if (r == null) {
            s.send("# not in a room");
            return;
        }
        Account me = s.account;
        Account singer = r.singer;
        JSONObject reply = null;
        if (id == 6) {
            reply = showPlugin(s, r, me, singer, cmd, req);
        } else if (id == 2) {
            reply = flowerPlugin(r, me, singer, cmd);
        } else if (id == 7) {
            boolean live = singer.live;
            if (cmd.equals("PGetStream")) {
                reply = json("result", live ? 0 : 1);
            } else if (cmd.equals("PLiveHandshake")) {
                reply = json("result", live ? 0 : 1);
            } else if (cmd.equals("PPlayStream")) {
                reply = live ? json("result", 0, "url", rtmpUrl, "token", streamToken(me), "stream", STREAM)
                        : json("result", 1);
            }
        }
        if (reply == null) {
            s.send("# plugin " + id + ": no reply to " + cmd);
            return;
        }
        Request.put(reply, "cmd", "R" + cmd.substring(1));
        reply(s, id, reply);
    }

    private static String streamToken(Account me) {
        return me.tokens.isEmpty() ? "" : me.tokens.get(me.tokens.size() - 1);
    }

    private JSONObject showPlugin(Session s, Room r, Account me, Account singer, String cmd, JSONObject req) {
        switch (cmd) {
            case "PInitUser":
                return json("follow", me.follows.contains(singer.uid), "GiftPacket", json("list", packet(me)),
                        "UserInfo", json("coinBalance", me.coins));
            case "PGetUserInfo":
                return json("coinBalance", me.coins);
            case "PInitEnv":
                return json("SingerInfo", singerInfo(singer));
            case "PLogActiveUser":
                return json("result", 0);
            case "PGetSingerInfo":
                return singerInfo(singer);
            case "PGetGiftPacket":
                return json("list", packet(me));
            case "PEnterChannel":
                enterChannel(r, me);
                return null;
            case "PSendGift":
                return sendGift(r, me, singer, req.optInt("id"), req.optInt("num"), req.optInt("buy"));
            case "PFollowSinger":
                return json("result", state.follow(me.uid, req.optLong("singerUid", singer.uid)) ? 0 : 1);
            case "PUnfollowSinger":
                return json("result", state.unfollow(me.uid, req.optLong("singerUid", singer.uid)) ? 0 : 1);
            case "PGetRanking":
                return json("list", ranking(req.optLong("singerUid", singer.uid)));
            case "PGetSingerGuard":
                return json("list", guards(singer));
            case "PInitMount":
                return mounts(me);
            case "PChooseMount":
                return chooseMount(me, req.optInt("id"));
            case "PBuyMount":
                return buyMount(me, req.optInt("id"), req.optInt("month"));
            default:
                return null;
        }
    }

    /** The packet's gifts as the gift list carries them, with their counts. */
    private JSONArray packet(Account a) {
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, Integer> e : a.packet.entrySet()) {
            JSONObject g = state.gift(e.getKey());
            if (g == null) {
                continue;
            }
            list.put(json("canUse", 1, "des", g.optString("des"), "id", e.getKey(), "imageUrl", e.getKey() + ".png",
                    "name", g.optString("name"), "price", g.optInt("price"), "resource", "", "type", g.optInt("type", 10),
                    "label", g.optInt("label"), "num", e.getValue(), "packetOnly", g.optInt("packetOnly")));
        }
        return list;
    }

    /** Charm needed for a singer level (ServerState.level: 100, then doubling plus 100). */
    private static long levelStart(int level) {
        long need = 0;
        for (int i = 0; i < level; i++) {
            need = need == 0 ? 100 : need * 2 + 100;
        }
        return need;
    }

    private JSONObject singerInfo(Account a) {
        int level = a.singerLevel();
        return json("uid", a.uid, "singerLevel", level, "titleLevel", level, "charm", a.charm, "flower", a.flower,
                "fansNum", state.fans(a.uid), "experience", a.charm,
                "experienceLevelUp", levelStart(Math.min(level + 1, 9)), "currentLevelExperience", levelStart(level));
    }

    /** Coins (value) a user gave a singer since a time, by sender, biggest first. */
    private LinkedHashMap<Long, long[]> givers(long singer, long since) {
        Map<Long, long[]> by = new HashMap<Long, long[]>(); // value, first time, last time
        for (Sent e : state.sentSince(since)) {
            if (e.to == singer) {
                long[] v = by.get(e.from);
                if (v == null) {
                    by.put(e.from, new long[] {e.value, e.time, e.time});
                } else {
                    v[0] += e.value;
                    v[2] = e.time;
                }
            }
        }
        List<Map.Entry<Long, long[]>> list = new ArrayList<Map.Entry<Long, long[]>>(by.entrySet());
        list.sort((x, y) -> Long.compare(y.getValue()[0], x.getValue()[0]));
        LinkedHashMap<Long, long[]> out = new LinkedHashMap<Long, long[]>();
        for (Map.Entry<Long, long[]> e : list) {
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    private int closeLevel(long from, long singer) {
        long[] v = givers(singer, System.currentTimeMillis() - 30 * DAY).get(from);
        return v == null ? 0 : ServerState.level(v[0], 9);
    }

    private static int vip(Account a) {
        return a.showCardUntil > System.currentTimeMillis() ? 1 : 0;
    }

    /** The fans bar: everyone who sent the singer gifts, by coins. */
    private JSONArray ranking(long singer) {
        JSONArray list = new JSONArray();
        int i = 0;
        for (Map.Entry<Long, long[]> e : givers(singer, 0).entrySet()) {
            Account a = state.account(e.getKey());
            if (a != null) {
                list.put(json("uid", a.uid, "id", ++i, "nick", a.nick, "contribution", e.getValue()[0],
                        "richManLevel", a.richLevel(), "richManStart", 0, "richManTitle", "", "vip", vip(a),
                        "image", a.face()));
            }
        }
        return list;
    }

    /** Guards: who gave the singer 100 coins or more in the last 30 days, each for 30 days after the last gift. */
    private JSONArray guards(Account singer) {
        JSONArray list = new JSONArray();
        long now = System.currentTimeMillis();
        for (Map.Entry<Long, long[]> e : givers(singer.uid, now - 30 * DAY).entrySet()) {
            Account a = state.account(e.getKey());
            long[] v = e.getValue();
            int level = ServerState.level(v[0], 9);
            if (a != null && level > 0) {
                long end = v[2] + 30 * DAY;
                list.put(json("uid", a.uid, "nick", a.nick, "closeLevel", level, "closeValue", v[0],
                        "authTime", v[1] / 1000, "endTime", end / 1000, "dayLeft", (end - now + DAY - 1) / DAY,
                        "richManLevel", a.richLevel()));
            }
        }
        return list;
    }

    private JSONObject sendGift(Room r, Account me, Account singer, int id, int num, int buy) {
        int result = state.sendGift(me.uid, singer.uid, id, num, buy != 0);
        Integer left = me.packet.get(id);
        JSONObject reply = json("result", result, "buy", buy, "id", id, "num", buy != 0 ? num : left == null ? 0 : left,
                "coinBalance", me.coins);
        if (result == 0) {
            JSONObject g = state.gift(id);
            long value = g.optLong("price") * num;
            JSONObject user = json("uid", me.uid, "nick", me.nick, "richLevel", me.richLevel(), "richStart", 0,
                    "closeLevel", closeLevel(me.uid, singer.uid), "vip", vip(me));
            JSONObject item = json("id", id, "num", num, "uid", me.uid, "type", g.optInt("type", 10),
                    "giftValue", value, "charmValue", value, "isNew", 0);
            broadcast(r, 6, json("cmd", "BSendGift", "users", new JSONArray().put(user), "list", new JSONArray().put(item)));
        }
        return reply;
    }

    // ---- mounts: Account.extra "mounts" {id: expiry ms}, "mount" (the one in use) ----

    private JSONObject mountOf(int id) {
        JSONArray all = state.app.optJSONArray("mounts");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.optJSONObject(i).optInt("id") == id) {
                return all.optJSONObject(i);
            }
        }
        return null;
    }

    private static long mountExpiry(Account a, int id) {
        return object(a, "mounts").optLong(String.valueOf(id));
    }

    private JSONObject mounts(Account a) {
        JSONArray shop = new JSONArray();
        JSONArray mine = new JSONArray();
        JSONArray all = state.app.optJSONArray("mounts");
        long now = System.currentTimeMillis();
        int using = a.extra.optInt("mount");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject m = all.optJSONObject(i);
            int id = m.optInt("id");
            shop.put(json("id", id, "name", m.optString("name"), "des", m.optInt("days") + " days",
                    "icon", m.optString("img"), "price", m.optInt("price"), "type", 1, "source", 0, "special", 0,
                    "resource", ""));
            long expiry = mountExpiry(a, id);
            if (expiry > now) {
                mine.put(json("id", id, "name", m.optString("name"), "icon", m.optString("img"), "price", m.optInt("price"),
                        "type", 1, "status", id == using ? 0 : 2, "leftDay", (expiry - now + DAY - 1) / DAY,
                        "expire", expiry / 1000, "level", 1, "experience", 0, "expLevelUp", 0, "fullLevel", false));
            }
        }
        return json("result", 0, "mountVersion", 1, "mountList", shop, "myMount", mine);
    }

    private JSONObject chooseMount(Account a, int id) {
        if (mountExpiry(a, id) <= System.currentTimeMillis()) {
            return json("result", 1);
        }
        Request.put(a.extra, "mount", id);
        return json("result", 0, "id", id, "status", 0);
    }

    /** 168: too few coins. */
    private JSONObject buyMount(Account a, int id, int months) {
        JSONObject m = mountOf(id);
        if (m == null || months <= 0) {
            return json("result", 1);
        }
        long cost = m.optLong("price") * months;
        if (a.coins < cost) {
            return json("result", 168);
        }
        a.coins -= cost;
        a.spent += cost;
        long from = Math.max(System.currentTimeMillis(), mountExpiry(a, id));
        Request.put(object(a, "mounts"), String.valueOf(id), from + m.optLong("days", 30) * DAY * months);
        return json("result", 0, "coinBalance", a.coins);
    }

    /** The entrance banner for a user riding a mount. */
    private void enterChannel(Room r, Account a) {
        int id = a.extra.optInt("mount");
        JSONObject m = mountOf(id);
        if (m == null || mountExpiry(a, id) <= System.currentTimeMillis()) {
            return;
        }
        broadcast(r, 6, json("cmd", "BEnterChannel", "uid", a.uid, "nick", a.nick, "type", "mount",
                "mountName", m.optString("name"), "effectText", a.nick + " rides in on a " + m.optString("name"),
                "effectType", 1, "effectUrl", "", "effectImg", MOUNT_IMAGES + m.optString("img")));
    }

    // ---- flowers: Account.extra "flowers" (waiting) and "flowerTime" (ms the next one started) ----

    /** {number, remain_second} after adding the flowers grown since the last look. */
    private static int[] flowers(Account a) {
        long now = System.currentTimeMillis();
        int n = a.extra.optInt("flowers", MAX_FLOWERS);
        long t = a.extra.optLong("flowerTime", now);
        long period = FLOWER_SECONDS * 1000L;
        if (n >= MAX_FLOWERS) {
            t = now;
        } else {
            long grown = (now - t) / period;
            n = (int) Math.min(MAX_FLOWERS, n + grown);
            t = n >= MAX_FLOWERS ? now : t + grown * period;
        }
        Request.put(a.extra, "flowers", n);
        Request.put(a.extra, "flowerTime", t);
        return new int[] {n, n >= MAX_FLOWERS ? 0 : (int) ((period - (now - t)) / 1000)};
    }

    private JSONObject flowerPlugin(Room r, Account me, Account singer, String cmd) {
        switch (cmd) {
            case "PHandshake":
                return json("timer", FLOWER_SECONDS, "maxflower", MAX_FLOWERS);
            case "PGetFlowers": {
                int[] f = flowers(me);
                return json("number", f[0], "remain_second", f[1]);
            }
            case "PSendFlower": {
                int[] f = flowers(me);
                if (f[0] == 0 || me.uid == singer.uid) {
                    return json("result", 1, "number", f[0], "remain_second", f[1]);
                }
                Request.put(me.extra, "flowers", f[0] - 1);
                singer.flower++;
                f = flowers(me);
                // BFlower goes out on plugin 6: the app passes plugin 2 only its three replies.
                broadcast(r, 6, json("cmd", "BFlower", "receiver", singer.uid, "receiverNick", singer.nick,
                        "list", new JSONArray().put(json("sender", me.uid, "senderNick", me.nick,
                                "richManLevel", me.richLevel(), "richManTitle", "", "richManStart", 0, "vip", vip(me)))));
                return json("result", 0, "number", f[0], "remain_second", f[1]);
            }
            default:
                return null;
        }
    }

    // ---- IM: Account.extra "friends" [uid], "requests" {uid: text}, "inbox" [{from, text, time}] ----

    private Session imSession(long uid) {
        Session s = online.get(uid);
        return s != null && s.im ? s : null;
    }

    private void im(Session s, String[] w) {
        Account me = s.account;
        String[] a = word(w[1]);
        long uid = a[0].trim().isEmpty() ? 0 : num(a[0]);
        Account other = uid == 0 ? null : state.account(uid);
        switch (w[0]) {
            case "login":
                if (uid != me.uid) {
                    s.send("# im login takes your own uid, " + me.uid);
                } else {
                    imLogin(s);
                }
                return;
            case "logout":
                imOffline(s);
                return;
            default:
                break;
        }
        if (other == null || other == me) {
            s.send("# no such user " + a[0]);
            return;
        }
        Session os = imSession(uid);
        switch (w[0]) {
            case "msg": {
                String[] m = word(a[1]);
                String text = unesc(m[1]);
                if (os != null) {
                    os.send("onTextMessage " + me.uid + " " + esc(text));
                } else {
                    JSONArray inbox = other.extra.optJSONArray("inbox");
                    if (inbox == null) {
                        inbox = new JSONArray();
                        Request.put(other.extra, "inbox", inbox);
                    }
                    inbox.put(json("from", me.uid, "text", text, "time", System.currentTimeMillis()));
                }
                s.send("onTextMessageSent " + num(m[0]));
                return;
            }
            case "add":
                Request.put(object(other, "requests"), String.valueOf(me.uid), unesc(a[1]));
                if (os != null) {
                    os.send("onFriendRequest " + me.uid + " " + esc(requestXml(me, other, unesc(a[1]))));
                }
                s.send("# request sent to " + uid);
                return;
            case "reply": {
                JSONObject requests = object(me, "requests");
                if (requests.remove(String.valueOf(uid)) == null) {
                    s.send("# no request from " + uid);
                    return;
                }
                object(other, "requests").remove(String.valueOf(me.uid));
                boolean yes = a[1].trim().equals("1");
                if (yes) {
                    befriend(me, other, true);
                    s.send("onFriendAdd " + uid);
                }
                if (os != null) {
                    os.send("onFriendRequestReply " + me.uid + " " + (yes ? 1 : 0));
                    if (yes) {
                        os.send("onFriendAdd " + me.uid);
                        os.send("onFriendOnline " + me.uid);
                        s.send("onFriendOnline " + uid);
                    }
                }
                return;
            }
            case "remove":
                befriend(me, other, false);
                s.send("onFriendRemove " + uid);
                if (os != null) {
                    os.send("onFriendRemove " + me.uid);
                }
                return;
            case "invite":
                if (s.room == null || os == null) {
                    s.send("# " + (s.room == null ? "not in a room" : uid + " is not online"));
                    return;
                }
                Account singer = s.room.singer;
                os.send("onInviteMessage " + me.uid + " " + js(json("uid", me.uid, "nick", me.nick, "sid", singer.sid,
                        "cid", singer.cid, "singerUid", singer.uid, "singerNick", singer.nick)));
                return;
            default:
                s.send("# unknown im command " + w[0]);
        }
    }

    private static void befriend(Account a, Account b, boolean yes) {
        Set<Long> fa = uidSet(a, "friends");
        Set<Long> fb = uidSet(b, "friends");
        if (yes) {
            fa.add(b.uid);
            fb.add(a.uid);
        } else {
            fa.remove(b.uid);
            fb.remove(a.uid);
        }
        putUidSet(a, "friends", fa);
        putUidSet(b, "friends", fb);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The request as the app's SAXParserHelper reads it (one item, the FriendRequestInfo fields). */
    private static String requestXml(Account from, Account to, String text) {
        return "<req><item><type>add</type><account>" + xml(from.account) + "</account><nick>" + xml(from.nick)
                + "</nick><accountto>" + xml(to.account) + "</accountto><nickto>" + xml(to.nick) + "</nickto><extra>"
                + xml(text) + "</extra></item></req>";
    }

    private void imLogin(Session s) {
        Account me = s.account;
        boolean was = s.im;
        s.im = true;
        s.send("onContected");
        StringBuilder sb = new StringBuilder("{\"contactlist\":[");
        Set<Long> friends = uidSet(me, "friends");
        int i = 0;
        for (long f : friends) {
            sb.append(i++ == 0 ? "" : ",").append("{\"jid\":\"").append(f).append("\"}");
        }
        String list = sb.append("]}").toString();
        int total = (list.length() + CONTACT_CHUNK - 1) / CONTACT_CHUNK;
        for (int k = 0; k < total; k++) {
            s.send("onContactList " + me.uid + " " + total + " " + k + " "
                    + list.substring(k * CONTACT_CHUNK, Math.min(list.length(), (k + 1) * CONTACT_CHUNK)));
        }
        for (long f : friends) {
            Session fs = imSession(f);
            if (fs != null && fs != s) {
                s.send("onFriendOnline " + f);
                if (!was) {
                    fs.send("onFriendOnline " + me.uid);
                }
            }
        }
        JSONObject requests = object(me, "requests");
        for (Iterator<String> it = requests.keys(); it.hasNext(); ) {
            String from = it.next();
            Account a = state.account(Long.parseLong(from));
            if (a != null) {
                s.send("onFriendRequest " + from + " " + esc(requestXml(a, me, requests.optString(from))));
            }
        }
        JSONArray inbox = me.extra.optJSONArray("inbox");
        for (int k = 0; inbox != null && k < inbox.length(); k++) {
            JSONObject m = inbox.optJSONObject(k);
            s.send("onTextMessage " + m.optLong("from") + " " + esc(m.optString("text")));
        }
        me.extra.remove("inbox");
    }

    private void imOffline(Session s) {
        if (!s.im) {
            return;
        }
        s.im = false;
        for (long f : uidSet(s.account, "friends")) {
            Session fs = imSession(f);
            if (fs != null) {
                fs.send("onFriendOffline " + s.uid());
            }
        }
    }
}

// Stands in for the app's HTTP servers: the account commands. Verify codes, registering, guest and
// Facebook accounts, binding a phone or Facebook, password reset, account rename, and the profile
// (read, edit, head photo), and the user search of the friends screen. Result codes are the ones
// the app's branches and TipHelper handle.
package stub.server;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.server.ServerState.Account;

final class AccountCommands {
    /** uid/token missing or not issued. No command has a code of its own for it; PResetAccount lists 1023. */
    static final int NOT_AUTHENTICATED = 1023;
    /** A field is missing or malformed where the app has no specific code. */
    static final int BAD_REQUEST = 1;

    private final ServerState state;

    AccountCommands(ServerState state) {
        this.state = state;
    }

    void addTo(Map<String, StubServer.Command> m) {
        m.put("PGetPhoneVerifyCode", r -> getCode(r, "register"));
        m.put("PGetPhoneBindVerifyCode", r -> getCode(r, "bind"));
        m.put("PGetPasswordVerifyCode", r -> getCode(r, "password"));
        m.put("PRegister", r -> register(r, null));
        m.put("PMnRegisterNew", this::mnRegisterNew);
        m.put("PGetPassword", this::resetPassword);
        m.put("PGetAutoRegister", this::autoRegister);
        m.put("PBindPlatformLogin", this::bindPlatformLogin);
        m.put("PFBBindRcAccount", this::fbBindRcAccount);
        m.put("PPlatformBind", this::platformBind);
        m.put("PGetPlatformBindInfo", this::platformBindInfo);
        m.put("PResetAccount", this::resetAccount);
        m.put("PGetBaseInfo", this::getBaseInfo);
        m.put("PSetBaseInfo", this::setBaseInfo);
        m.put("PUpdateHeadPhoto", this::updateHeadPhoto);
        m.put("PGetUsersInfo", this::usersInfo);
        m.put("PSearchFriend", this::searchFriend);
    }

    /** The account the request's uid and token name, or null. */
    static Account auth(ServerState state, Request r) {
        return state.byToken(r.lng("uid", 0), r.str("token"));
    }

    /**
     * Register/password/bind codes: 1015 bad number, 1021 number taken (register), 2051 number
     * bound (bind), 1019 no account has the number (password), 1027 the last code is still valid.
     * The code is printed on standard output, not sent back.
     */
    private JSONObject getCode(Request r, String purpose) {
        String phone = ServerState.localPhone(r.str("phoneNum"));
        if (phone.isEmpty()) {
            return Request.result(1015);
        }
        if (!r.str("auth").equals(AuthCode.md5(r.str("phoneNum") + "_" + r.str("r")))) {
            return Request.result(BAD_REQUEST);
        }
        Account owner = state.byPhone(phone);
        if (purpose.equals("register") && owner != null) {
            return Request.result(1021);
        }
        if (purpose.equals("bind") && owner != null) {
            return Request.result(2051);
        }
        if (purpose.equals("password") && owner == null) {
            return Request.result(1019);
        }
        return state.newVerifyCode(purpose, phone) == null ? Request.result(1027) : Request.ok("");
    }

    /**
     * Checks the request's verifyCode against the code made for the phone: 0, or the code for
     * empty, none/expired or wrong. encrypted: sent through authCrypto keyed with the code itself.
     */
    private int checkCode(Request r, String purpose, String phone, boolean encrypted, int empty, int expired, int wrong) {
        String sent = r.str("verifyCode");
        if (sent.isEmpty() || (encrypted && "".equals(AuthCode.decode(sent, "")))) {
            return empty;
        }
        String real = state.verifyCode(purpose, phone);
        if (real == null || real.isEmpty()) {
            return expired;
        }
        String got = encrypted ? AuthCode.decode(sent, real) : sent;
        return real.equals(got) ? 0 : wrong;
    }

    /**
     * PRegister (and the phone part of PMnRegisterNew): 1015 bad number, 1017 no code, 1028 code
     * expired or never asked for, 1014 wrong code, 1016 password under 6 characters, 1021 number
     * taken. Success: the account is made (login name 886+number, or the number itself) and
     * data{uid, token} comes back. into: a temporary account that becomes the phone account.
     */
    private JSONObject register(Request r, Account into) {
        String phone = ServerState.localPhone(r.str("phoneNum"));
        if (phone.isEmpty()) {
            return Request.result(1015);
        }
        int err = checkCode(r, "register", phone, true, 1017, 1028, 1014);
        if (err != 0) {
            return Request.result(err);
        }
        String password = AuthCode.decode(r.str("password"), state.verifyCode("register", phone));
        if (password == null || password.length() < 6) {
            return Request.result(1016);
        }
        if (state.byPhone(phone) != null || state.findLogin("886" + phone) != null) {
            return Request.result(1021);
        }
        state.useVerifyCode("register", phone);
        Account a = into != null ? into : state.newAccount();
        a.phone = phone;
        a.account = "886" + phone;
        a.password = password;
        a.renamable = true;
        a.guest = false;
        a.fbCreated = false;
        JSONObject data = new JSONObject();
        Request.put(data, "uid", a.uid);
        Request.put(data, "token", state.issueToken(a));
        return Request.ok(data);
    }

    /**
     * A Facebook (or guest) user makes a phone account: the signed-in temporary account becomes
     * it (keeping its coins and follows) and keeps the Facebook token; data.bindFbInfo.result is 0
     * when the Facebook token is now bound to it. Codes as PRegister.
     */
    private JSONObject mnRegisterNew(Request r) {
        Account me = auth(state, r);
        Account into = me != null && me.isTemp() ? me : null;
        JSONObject reply = register(r, into);
        if (reply.optInt("result") != 0) {
            return reply;
        }
        Account a = state.account(reply.optJSONObject("data").optLong("uid"));
        String fb = r.str("fbToken");
        int bound = BAD_REQUEST;
        if (!fb.isEmpty() && !fb.equals("null")) {
            Account holder = state.byFbToken(fb);
            if (holder == null || holder == a || holder.fbCreated) {
                if (holder != null) {
                    holder.fbToken = "";
                }
                a.fbToken = fb;
                bound = 0;
            }
        }
        Request.put(reply.optJSONObject("data"), "bindFbInfo", Request.result(bound));
        return reply;
    }

    /**
     * PGetPassword: a new password for the account the phone is bound to. 1051 number not bound,
     * 1048 no code, 1049 code expired or never asked for, 1054 wrong code, 1047 no password,
     * 1050 password under 6 characters.
     */
    private JSONObject resetPassword(Request r) {
        String phone = ServerState.localPhone(r.str("phoneNum"));
        Account a = phone.isEmpty() ? null : state.byPhone(phone);
        if (a == null) {
            return Request.result(1051);
        }
        int err = checkCode(r, "password", phone, true, 1048, 1049, 1054);
        if (err != 0) {
            return Request.result(err);
        }
        String password = AuthCode.decode(r.str("password"), state.verifyCode("password", phone));
        if (password == null || password.isEmpty()) {
            return Request.result(1047);
        }
        if (password.length() < 6) {
            return Request.result(1050);
        }
        state.useVerifyCode("password", phone);
        a.password = password;
        return Request.result(0);
    }

    /**
     * A guest account: the device id (authCrypto with "android-device", URL-encoded) finds the
     * guest account made for that device before; without one a new account is made. data{uid, token}.
     */
    private JSONObject autoRegister(Request r) {
        String device = AuthCode.decode(r.urlDecoded("imei"), "android-device");
        Account a = null;
        if (device != null && !device.isEmpty()) {
            for (Account x : state.accounts()) {
                if (x.guest && x.device.equals(device)) {
                    a = x;
                }
            }
        }
        if (a == null) {
            a = state.newAccount();
            a.guest = true;
            a.device = device == null ? "" : device;
            a.nick = "Guest" + a.uid;
        }
        JSONObject data = new JSONObject();
        Request.put(data, "uid", a.uid);
        Request.put(data, "token", state.issueToken(a));
        return Request.ok(data);
    }

    /**
     * Facebook sign-in: the account the Facebook token is bound to, or a new temporary one.
     * data{token, uid, isTemp}.
     */
    private JSONObject bindPlatformLogin(Request r) {
        String fb = r.str("fbToken");
        if (!r.str("platform").equals("fb") || fb.isEmpty() || fb.equals("null")) {
            return Request.result(BAD_REQUEST);
        }
        Account a = state.byFbToken(fb);
        if (a == null) {
            a = state.newAccount();
            a.fbCreated = true;
            a.fbToken = fb;
            a.nick = "FB" + a.uid;
        }
        JSONObject data = new JSONObject();
        Request.put(data, "token", state.issueToken(a));
        Request.put(data, "uid", a.uid);
        Request.put(data, "isTemp", a.fbCreated ? 1 : 0);
        return Request.ok(data);
    }

    /**
     * Binds the Facebook token to an existing account named by rcaccount and password (as login
     * does): 404 no such account, 403 wrong password. A temporary Facebook account loses it.
     */
    private JSONObject fbBindRcAccount(Request r) {
        String fb = r.str("fbToken");
        if (fb.isEmpty() || fb.equals("null")) {
            return Request.result(BAD_REQUEST);
        }
        Account a = state.findLogin(r.str("rcaccount"));
        if (a == null) {
            return Request.result(404);
        }
        if (a.password.isEmpty() || !a.password.equals(r.str("password"))) {
            return Request.result(403);
        }
        Account holder = state.byFbToken(fb);
        if (holder != null) {
            holder.fbToken = "";
        }
        a.fbToken = fb;
        return Request.result(0);
    }

    /**
     * Binds a phone (platform=mn: 1015 bad number, 1017 no code, 1028 expired or never asked for,
     * 1014 wrong code, 1034 bound to another account) or Facebook (platform=fb: 1034 token bound
     * to another full account) to the signed-in account.
     */
    private JSONObject platformBind(Request r) {
        Account a = auth(state, r);
        if (a == null) {
            return Request.result(NOT_AUTHENTICATED);
        }
        if (r.str("platform").equals("fb")) {
            String fb = r.str("fbToken");
            if (fb.isEmpty() || fb.equals("null")) {
                return Request.result(BAD_REQUEST);
            }
            Account holder = state.byFbToken(fb);
            if (holder != null && holder != a && !holder.fbCreated) {
                return Request.result(1034);
            }
            if (holder != null) {
                holder.fbToken = "";
            }
            a.fbToken = fb;
            return Request.result(0);
        }
        if (!r.str("platform").equals("mn")) {
            return Request.result(BAD_REQUEST);
        }
        String phone = ServerState.localPhone(r.str("phoneNum"));
        if (phone.isEmpty()) {
            return Request.result(1015);
        }
        int err = checkCode(r, "bind", phone, false, 1017, 1028, 1014);
        if (err != 0) {
            return Request.result(err);
        }
        Account owner = state.byPhone(phone);
        if (owner != null && owner != a) {
            return Request.result(1034);
        }
        state.useVerifyCode("bind", phone);
        a.phone = phone;
        return Request.result(0);
    }

    /** data{fb: 1 when a Facebook token is bound, mobileNum, isTemp{fb, guest}}. */
    private JSONObject platformBindInfo(Request r) {
        Account a = auth(state, r);
        if (a == null) {
            return Request.result(NOT_AUTHENTICATED);
        }
        JSONObject temp = new JSONObject();
        Request.put(temp, "fb", a.fbCreated ? 1 : 0);
        Request.put(temp, "guest", a.guest ? 1 : 0);
        JSONObject data = new JSONObject();
        Request.put(data, "fb", a.fbToken.isEmpty() ? 0 : 1);
        Request.put(data, "mobileNum", a.phone);
        Request.put(data, "isTemp", temp);
        return Request.ok(data);
    }

    /** A new login name, once: 1044 already chosen, 1045 empty, 1046 taken. */
    private JSONObject resetAccount(Request r) {
        Account a = auth(state, r);
        if (a == null) {
            return Request.result(NOT_AUTHENTICATED);
        }
        String name = r.str("new_account").trim();
        if (!a.renamable) {
            return Request.result(1044);
        }
        if (name.isEmpty()) {
            return Request.result(1045);
        }
        Account other = state.findLogin(name);
        if (other != null && other != a) {
            return Request.result(1046);
        }
        a.account = name;
        a.renamable = false;
        return Request.result(0);
    }

    /**
     * Own profile (uid/token), another user's (singerUid, seen by the signed-in user), or without a
     * token the public profile of uid. data: the PersonInfo fields.
     */
    private JSONObject getBaseInfo(Request r) {
        Account viewer = null;
        Account target;
        if (r.has("token")) {
            viewer = auth(state, r);
            if (viewer == null) {
                return Request.result(NOT_AUTHENTICATED);
            }
            target = r.has("singerUid") ? state.account(r.lng("singerUid", 0)) : viewer;
        } else {
            target = state.account(r.lng("uid", 0));
        }
        if (target == null) {
            return Request.result(BAD_REQUEST);
        }
        return Request.ok(profile(state, target, viewer));
    }

    /** The PersonInfo fields of an account; coins, phone and rename state only for its owner. */
    static JSONObject profile(ServerState state, Account a, Account viewer) {
        boolean own = viewer == a;
        JSONObject o = new JSONObject();
        Request.put(o, "uid", a.uid);
        Request.put(o, "account", a.account);
        Request.put(o, "nick", a.nick);
        Request.put(o, "sign", a.sign);
        Request.put(o, "face", a.face());
        Request.put(o, "faceId", 0);
        Request.put(o, "area", a.area);
        Request.put(o, "sex", a.sex);
        Request.put(o, "birthday", a.birthday);
        Request.put(o, "singerLevel", a.singerLevel());
        JSONArray titles = state.app.optJSONArray("singerTitles");
        Request.put(o, "singerTitle", a.singer && titles != null ? titles.optString(Math.min(a.singerLevel(), titles.length() - 1)) : "");
        Request.put(o, "richlevel", a.richLevel());
        Request.put(o, "richNum", a.spent);
        Request.put(o, "fans", state.fans(a.uid));
        Request.put(o, "focus", a.follows.size());
        Request.put(o, "flower", a.flower);
        Request.put(o, "experience", a.charm);
        Request.put(o, "isSinger", a.singer ? 1 : 0);
        Request.put(o, "isFan", viewer != null && viewer.follows.contains(a.uid) ? 1 : 0);
        Request.put(o, "sid", a.sid);
        Request.put(o, "cid", a.cid);
        Request.put(o, "isTemp", a.isTemp() ? 1 : 0);
        Request.put(o, "medal", medals(state, a));
        if (own) {
            Request.put(o, "coin", a.coins);
            Request.put(o, "bindPhone", a.phone);
            Request.put(o, "resetAccount", a.renamable);
        }
        return o;
    }

    /** The show card's medal (app.json showCard.medal) while the card runs: [{src, title, endTime in seconds}]. */
    static JSONArray medals(ServerState state, Account a) {
        JSONArray list = new JSONArray();
        JSONObject medal = state.app.optJSONObject("showCard").optJSONObject("medal");
        if (medal != null && a.showCardUntil > System.currentTimeMillis()) {
            JSONObject o = new JSONObject();
            Request.put(o, "src", medal.optString("src"));
            Request.put(o, "title", medal.optString("title"));
            Request.put(o, "endTime", a.showCardUntil / 1000);
            list.put(o);
        }
        return list;
    }

    /** Edits nick, sign, sex, area and birthday (yyyyMMdd); data: the new profile. */
    private JSONObject setBaseInfo(Request r) {
        Account a = auth(state, r);
        if (a == null) {
            return Request.result(NOT_AUTHENTICATED);
        }
        if (r.params.containsKey("nick") && r.str("nick").trim().isEmpty()) {
            return Request.result(BAD_REQUEST);
        }
        if (r.params.containsKey("birthday") && !r.str("birthday").matches("[0-9]{8}")) {
            return Request.result(BAD_REQUEST);
        }
        if (r.params.containsKey("sex") && !r.str("sex").matches("[01]")) {
            return Request.result(BAD_REQUEST);
        }
        if (r.params.containsKey("nick")) {
            a.nick = r.str("nick").trim();
        }
        if (r.params.containsKey("sign")) {
            a.sign = r.str("sign");
        }
        if (r.params.containsKey("sex")) {
            a.sex = Integer.parseInt(r.str("sex"));
        }
        if (r.params.containsKey("area")) {
            a.area = r.str("area");
        }
        if (r.params.containsKey("birthday")) {
            a.birthday = r.str("birthday");
        }
        return Request.ok(profile(state, a, a));
    }

    /** Form fields fileName and fileContent (Base64 JPEG); kept as faces/UID.jpg. data{img}. */
    private JSONObject updateHeadPhoto(Request r) throws Exception {
        Account a = auth(state, r);
        if (a == null) {
            return Request.result(NOT_AUTHENTICATED);
        }
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(r.form.getOrDefault("fileContent", "").replace(' ', '+'));
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        if (image.length == 0) {
            return Request.result(BAD_REQUEST);
        }
        File dir = new File(state.dataDir, "faces");
        dir.mkdirs();
        Files.write(new File(dir, a.uid + ".jpg").toPath(), image);
        a.faceVersion++;
        JSONObject data = new JSONObject();
        Request.put(data, "img", a.face());
        return Request.ok(data);
    }

    /** uids (comma-separated) → data[{uid, nick, sign, image, singerLv, richLv, sex}] of those known. */
    private JSONObject usersInfo(Request r) {
        if (auth(state, r) == null) {
            return Request.result(NOT_AUTHENTICATED);
        }
        JSONArray list = new JSONArray();
        for (String s : r.str("uids").split(",")) {
            Account a;
            try {
                a = state.account(Long.parseLong(s.trim()));
            } catch (NumberFormatException e) {
                continue;
            }
            if (a != null) {
                JSONObject o = new JSONObject();
                Request.put(o, "uid", a.uid);
                Request.put(o, "nick", a.nick);
                Request.put(o, "sign", a.sign);
                Request.put(o, "image", a.face());
                Request.put(o, "singerLv", a.singerLevel());
                Request.put(o, "richLv", a.richLevel());
                Request.put(o, "sex", a.sex);
                list.put(o);
            }
        }
        return Request.ok(list);
    }

    /** account (URL-encoded) → data[{uid, account, nick}]: the users whose login name holds it, any case. */
    private JSONObject searchFriend(Request r) {
        if (auth(state, r) == null) {
            return Request.result(NOT_AUTHENTICATED);
        }
        String text = r.urlDecoded("account").trim().toLowerCase(Locale.ROOT);
        JSONArray list = new JSONArray();
        for (Account a : state.accounts()) {
            if (!text.isEmpty() && a.account.toLowerCase(Locale.ROOT).contains(text)) {
                JSONObject o = new JSONObject();
                Request.put(o, "uid", a.uid);
                Request.put(o, "account", a.account);
                Request.put(o, "nick", a.nick);
                list.put(o);
            }
        }
        return Request.ok(list);
    }
}

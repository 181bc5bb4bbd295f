/*
 * Describes a user with profile fields behind getters and setters, built empty or from a JSON
 * object. Equality and hashing use only uid, so two objects with the same uid match in sets and
 * maps whatever their other fields hold. compareTo orders by role alone, so users with equal roles
 * compare as 0 even when their uids differ.
 */
package rc.letshow.api.model;

import org.json.JSONObject;

public class UserInfo implements Comparable {

    private String sign;
    private String nick;
    private int uid;
    private int singerLv;
    private int richLv;
    private String image;
    private int role;
    private int sex;

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getSingerLv() {
        return singerLv;
    }

    public void setSingerLv(int singerLv) {
        this.singerLv = singerLv;
    }

    public int getRichLv() {
        return richLv;
    }

    public void setRichLv(int richLv) {
        this.richLv = richLv;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public UserInfo() {
        super();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        UserInfo userInfo = (UserInfo) o;

        if (uid != userInfo.uid)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return uid;
    }

    /**
     * sex is not read from JSON and stays 0, and role is fixed at 25 for every user built this
     * way.
     */
    public UserInfo(JSONObject json) {
        image = json.optString("image");
        singerLv = json.optInt("singerLv");
        richLv = json.optInt("richLv");
        uid = json.optInt("uid");
        nick = json.optString("nick");
        sign = json.optString("sign");
        this.role = 25;
    }

    // Higher roles sort first
    @Override
    public int compareTo(Object another) {
        UserInfo anotherUser = (UserInfo) another;
        // Negating the difference puts higher roles first: role 255 against 25 gives -230, so the
        // 255 user sorts earlier. Passing anything but a UserInfo makes the cast throw
        // ClassCastException.
        int result = -(this.role - anotherUser.getRole());
        return result;
    }
}

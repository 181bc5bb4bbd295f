/*
 * Caches user nicks per account in a private SharedPreferences file named after the uid followed
 * by "user_info". Each entry maps a uid string to the nick with one flag character appended, '1'
 * for a contact and '0' otherwise, so a contact "Ann" is stored as "Ann1". init must run before
 * the other methods.
 */
package rc.letshow.ui.im.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import java.util.List;
import java.util.Map;

import rc.letshow.AppApplication;
import rc.letshow.api.model.UserInfo;

public class UserPrefs {
    private final static String USER_INFO = "user_info";
    private SharedPreferences mPrefs;

    public void init(int uid){
        StringBuffer sb = new StringBuffer();
        sb.append(uid).append(USER_INFO);
        mPrefs = AppApplication.getContext().getSharedPreferences(sb.toString(),
                Context.MODE_PRIVATE);
    }

    public void getAllUserInfo(List<UserInfo> list, SparseArray<UserInfo> UserInfos) {
        Map<String, ?> map = mPrefs.getAll();
        if (map.size() == 0) return;
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // Keys are parsed as integer uids. The last character is stripped off as the flag, and
            // only '1' adds the user to list, while every user goes into the map.
            int uid = Integer.valueOf(entry.getKey());
            String string = entry.getValue().toString();
            char[] array = string.toCharArray();
            int len = array.length;
            UserInfo userInfo = new UserInfo();
            userInfo.setUid(uid);
            // 最后一位为是否好友的标记
            String nick = new String(array, 0, len - 1);
            userInfo.setNick(nick);
            if (array[len - 1] == '1')
                list.add(userInfo);
            UserInfos.put(uid, userInfo);
        }
    }

    public void putUserInfo(UserInfo info, boolean isContract) {
        SharedPreferences.Editor editor = mPrefs.edit();
        StringBuilder sb = new StringBuilder();
        sb.append(info.getNick()).append(isContract ? '1' : '0');
        String nick = sb.toString();
        editor.putString(String.valueOf(info.getUid()), nick);
        // commit writes the entry synchronously.
        editor.commit();
    }
}

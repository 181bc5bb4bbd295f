/*
 * Turns server notifications and chat messages into Android status-bar notifications that open
 * MainFrame when tapped, and removes them again. One shared instance is set by createInstance;
 * getInstance returns null until then. Type-0 notifications carry JSON for a live room: they are
 * dropped when the user is already in that room, otherwise they are shown subject to the push,
 * vibration and sound settings in Configure.
 */
package rc.letshow.api.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.Configure;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.MainFrame;
import rc.letshow.ui.R;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.util.ExceptionLogUtil;

public class NotificationListener {

    public static final String TAG = "NotificationListener";

    private ApiCore _apiCore;

    private Context _context;
    private static NotificationListener mInstance;

    /**
     * Each call replaces the shared instance.
     */
    public static NotificationListener createInstance(Context context, ApiCore apiCore) {
        mInstance = new NotificationListener(context, apiCore);
        return mInstance;
    }

    public static NotificationListener getInstance() {
        return mInstance;
    }

    private NotificationListener(Context context, ApiCore apiCore) {
        _context = context;
        _apiCore = apiCore;
    }


    /**
     * The return value means "handled"; LoginApiImpl forwards the notification only on false.
     * Other types, and JSON errors, fall through to true.
     */
    public boolean onNotification(long notifyType, String data) {
        LogUtil.d(TAG, "onNotification,notifyType:%d,data:%s", notifyType, data);
        if (notifyType == 0) {
            try {
                JSONObject jSON = new JSONObject(data);
                int uid = jSON.getInt("uid");
                int sid = jSON.getInt("sid");
                int cid = jSON.getInt("cid");
                // The value is not kept, but getInt throws when "type" is absent, so such a
                // notification is dropped in the catch.
                jSON.getInt("type");
                String nick = jSON.getString("nick");

                if (_apiCore.getRoomApi().isInRoom(sid, cid)) {//在房间中
                    LogUtil.d(TAG, "onNotification,has been in room~");
                    return true;
                }

                SingerSummary info = new SingerSummary();
                info.uid = uid;
                info.sid = sid;
                info.cid = cid;
                info.nick = nick;
                info.isLiving = true;
                info.people = "";

                // The nick is formatted into the title, which is also used as the ticker text.
                String title = String.format(_context.getString(R.string.notify_enter_title), nick);
                String textBuff = _context.getString(R.string.notify_enter_text);
                // The uid serves as the notification id, so a newer alert for the same singer
                // replaces the older one.
                showNotify(uid, _context, title, title, textBuff, info);
            } catch (JSONException e) {
                ExceptionLogUtil.logException(e);
            }
        }
        return true;
    }

    protected void showNotify(int nId, Context context, String tickerText, String strTitle, String strText,
            SingerSummary info) {
        // With push turned off, nothing is shown; showMsg has no such check.
        if (!Configure.ins().getSettingMsgPush()) {
            LogUtil.d(TAG, "getSettingMsgPush,false");
            return;
        }
        NotificationManager notiyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notiyMgr == null) {
            LogUtil.e(TAG, "getSystemService NOTIFICATION_SERVICE,null");
            return;
        }

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.rc_icon_small)
                .setTicker(tickerText).setContentTitle(strTitle).setContentText(strText).setShowWhen(true);

        builder.setAutoCancel(true).setOnlyAlertOnce(true);

        // Lights are always on; vibration and sound are added by the settings. The pattern waits 0
        // ms, vibrates 100 ms, pauses 200 ms, then vibrates 300 ms.
        int default_option = Notification.DEFAULT_LIGHTS;
        if (Configure.ins().getSettingMsgShake()) {
            default_option = default_option | Notification.DEFAULT_VIBRATE;

            long[] pattern = {0l, 100l, 200, 300};
            builder.setVibrate(pattern);
        }
        if (Configure.ins().getSettingMsgBell()) {
            default_option = default_option | Notification.DEFAULT_SOUND;
        }

        builder.setDefaults(default_option);

        Intent notificationIntent = new Intent(context, MainFrame.class);

        notificationIntent.putExtra("singer", info);

        // The request code is the notification id, and FLAG_UPDATE_CURRENT refreshes the extras of
        // an existing intent for the same id.
        PendingIntent contentItent = PendingIntent.getActivity(context, nId, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentItent);

        notiyMgr.notify(nId, builder.build());
    }

    public void showMsg(ChatInfo info)
    {
        NotificationManager notiyMgr = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notiyMgr == null)
        {
            return;
        }

        // Falls back to the uid as text when no name is set.
        String name = info.name == null ? String.valueOf(info.uid) : info.name;
        String msg = info.content;
        // Chat alerts also use the uid as their id, sharing that id space with room alerts, so one
        // can replace the other for the same uid.
        int notifyId = info.uid;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context);
        StringBuffer sb = new StringBuffer();
        sb.append(name).append(":").append(msg);
        builder.setSmallIcon(R.drawable.rc_icon_small)
                .setTicker(sb.toString()).setContentTitle(name).setContentText(msg).setShowWhen(true);

        builder.setAutoCancel(true).setOnlyAlertOnce(true);

        int default_option = Notification.DEFAULT_LIGHTS;
        if (Configure.ins().getSettingMsgShake()) {
            default_option = default_option | Notification.DEFAULT_VIBRATE;

            long[] pattern = {0l, 100l, 200, 300};
            builder.setVibrate(pattern);
        }
        if (Configure.ins().getSettingMsgBell()) {
            default_option = default_option | Notification.DEFAULT_SOUND;
        }

        builder.setDefaults(default_option);

        Intent notificationIntent = new Intent(_context, MainFrame.class);

        notificationIntent.putExtra("isChat", true);
        notificationIntent.putExtra("uid", notifyId);
        notificationIntent.putExtra("name", name);

        PendingIntent contentItent = PendingIntent.getActivity(_context, notifyId, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentItent);

        notiyMgr.notify(notifyId, builder.build());
    }

    public void clearAll()
    {
        NotificationManager notiyMgr = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notiyMgr != null)
        {
            notiyMgr.cancelAll();
        }
    }

    /**
     * Cancels by the same uid-based id that both notification kinds use.
     */
    public void clearUidNotification(int uid)
    {
        NotificationManager notiyMgr = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notiyMgr != null)
        {
            notiyMgr.cancel(uid);
        }
    }


}

/*
 * Stand-in for the device's notification shade, on Robolectric's notification manager: it keeps
 * what each notification the app posts shows (title and text, or the texts of its own layout) and
 * tells the host, in order, of each one posted, updated or cancelled. ContentIntents keeps their
 * content intents as Android does. Both are named in src/test/resources/robolectric.properties.
 */
package stub.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

@Implements(NotificationManager.class)
public class ShownNotifications extends ShadowNotificationManager {
    /** "KEY TEXTS" for one posted or updated, "KEY gone" for one cancelled, in order; the host takes them. */
    static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** What each shown one shows, by key: its id, or TAG:ID when it has a tag. */
    static final Map<String, String> shown = Collections.synchronizedMap(new LinkedHashMap<>());

    static String key(String tag, int id) {
        return tag == null ? String.valueOf(id) : tag + ":" + id;
    }

    @Implementation
    @Override
    protected void notify(String tag, int id, Notification notification) {
        super.notify(tag, id, notification);
        String texts = texts(notification);
        shown.put(key(tag, id), texts);
        events.add(key(tag, id) + texts);
    }

    @Implementation
    @Override
    protected void cancel(String tag, int id) {
        super.cancel(tag, id);
        if (shown.remove(key(tag, id)) != null) {
            events.add(key(tag, id) + " gone");
        }
    }

    @Implementation
    @Override
    protected void cancelAll() {
        super.cancelAll();
        synchronized (shown) {
            for (String key : shown.keySet()) {
                events.add(key + " gone");
            }
            shown.clear();
        }
    }

    private static String texts(Notification n) {
        StringBuilder sb = new StringBuilder();
        if (n.contentView != null) {
            texts(n.contentView.apply(RuntimeEnvironment.getApplication(), null), sb);
        } else {
            for (String extra : new String[] {Notification.EXTRA_TITLE, Notification.EXTRA_TEXT}) {
                CharSequence text = n.extras.getCharSequence(extra);
                if (text != null) {
                    sb.append(" \"").append(text).append('"');
                }
            }
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        } else if (v instanceof ProgressBar) {
            sb.append(" progress=").append(((ProgressBar) v).getProgress()).append('/').append(((ProgressBar) v).getMax());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    @Resetter
    public static void reset() {
        ShadowNotificationManager.reset();
        events.clear();
        shown.clear();
    }

    /**
     * As Android does, FLAG_UPDATE_CURRENT replaces the extras of the PendingIntent already there
     * with the new intent's; Robolectric's adds them to the old ones.
     */
    @Implements(PendingIntent.class)
    public static class ContentIntents extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
            PendingIntent pending = ShadowPendingIntent.getActivity(context, requestCode, intent, flags);
            if ((flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) {
                ((ShadowPendingIntent) Shadow.extract(pending)).getSavedIntent().replaceExtras(intent);
            }
            return pending;
        }
    }
}

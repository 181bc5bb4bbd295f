package rc.letshow.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import rc.letshow.api.model.face.FaceInfo;
import rc.letshow.api.model.face.entity.QQUtils;
import rc.letshow.common.utils.Utils;

public class Util {
    /** Set from the display metrics at start-up. */
    public static int screenWidth;
    public static int screenHeight;

    public static boolean isEmptyStr(String s) {
        return Utils.isEmptyStr(s);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The text between pre and the next post, searching for pre from index from; null if absent. */
    public static String getBetweenString(String s, int from, String pre, String post) {
        if (s == null || from < 0) {
            return null;
        }
        int start = s.indexOf(pre, from);
        if (start == -1) {
            return null;
        }
        start += pre.length();
        int end = s.indexOf(post, start);
        if (end == -1) {
            return null;
        }
        return s.substring(start, end);
    }

    /** getBetweenString as an int; def when absent or not a number. */
    public static int getBetweenInt(String s, int from, String pre, String post, int def) {
        String v = getBetweenString(s, from, pre, post);
        if (v == null) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * The face as chat text, "[smile=ID][/smile]", shown as its image at w x h pixels; null when
     * there is no face or no image.
     */
    public static SpannableString getSysFace(Context context, FaceInfo faceInfo, int w, int h) {
        if (faceInfo == null || faceInfo.m_nResId == 0) {
            return null;
        }
        Drawable drawable = context.getResources().getDrawable(faceInfo.m_nResId);
        if (drawable == null) {
            return null;
        }
        drawable.setBounds(0, 0, w, h);
        SpannableString span = new SpannableString(QQUtils.PREFSTART + faceInfo.m_nId + "]" + QQUtils.PREFEND);
        span.setSpan(new ImageSpan(drawable), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}

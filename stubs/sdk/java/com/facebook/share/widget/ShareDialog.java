// Stand-in for the Facebook Android SDK 4.x (com.facebook.share.widget.ShareDialog). Nothing is
// posted anywhere: show() logs the link and reports success, with a post id it makes, to the
// registered callback on the main looper. Only link content can be shown.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.UUID;

public class ShareDialog {
    private static final String TAG = "ShareDialog(stand-in)";

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.equals(contentType);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        Log.i(TAG, "share " + content.getContentUrl() + " title=" + content.getContentTitle()
                + " description=" + content.getContentDescription());
        final Sharer.Result result = new Sharer.Result(UUID.randomUUID().toString());
        final FacebookCallback<Sharer.Result> cb = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.onSuccess(result);
                }
            }
        });
    }
}

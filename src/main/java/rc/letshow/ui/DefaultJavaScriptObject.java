package rc.letshow.ui;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.io.Serializable;

/**
 * The "rcapis" object that WebViewActivity gives to its pages. It is Serializable so it can be
 * passed in the ACTION_WEBVIEW_BUNDLE extra; the activity is not carried and is set again with
 * setContext.
 */
public class DefaultJavaScriptObject implements Serializable {
    private transient WebViewActivity mContext;

    public DefaultJavaScriptObject(WebViewActivity context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(WebViewActivity context) {
        mContext = context;
    }

    /**
     * 0 follows the sensor, 1 is landscape, 2 is portrait.
     */
    @JavascriptInterface
    public void setOrientation(int orientation) {
        mContext.setOrientation(orientation);
    }

    @JavascriptInterface
    public void setIsFullScreen(boolean isFullScreen) {
        mContext.setIsFullScreen(isFullScreen);
    }

    @JavascriptInterface
    public void setIsTitleShow(boolean show) {
        mContext.setIsTitleShow(show);
    }

    @JavascriptInterface
    public void close() {
        mContext.close();
    }
}

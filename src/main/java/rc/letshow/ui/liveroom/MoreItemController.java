/*
 * Drives a WebView float layer that slides up from the bottom, loads its page only once the
 * slide-in has finished, and slides back down on a back press or a bus hide event. The
 * WebViewClient keeps link navigation inside the same WebView and shows the loading view while a
 * page loads, but only while the WebView itself is visible. loadMoreItem fills the fragment with
 * channel plugin entries, separately from the WebView. The constructor registers on the event bus,
 * so gc must be called to unregister it.
 */
package rc.letshow.ui.liveroom;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.PluginInfo;
import rc.letshow.controller.BaseController;
import rc.letshow.manager.PluginManager;
import rc.letshow.ui.R;
import rc.letshow.ui.fragments.SingerMoreFragment;

public class MoreItemController extends BaseController {
    private static final String TAG = MoreItemController.class.getSimpleName();
    private WebView mWebView;

    private View mLoadingView;
    /**
     * Returning true after loading the URL into this same WebView keeps every followed link inside
     * the layer instead of handing it to another app.
     */
    private WebViewClient webViewClient_ = new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView webView, String s, Bitmap favicon) {
            super.onPageStarted(webView, s, favicon);
            // A page that starts loading while the layer is hidden leaves the loading view off.
            if (mWebView.getVisibility()==View.VISIBLE)
                mLoadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            // Hides the loading view whether or not the layer is visible.
            mLoadingView.setVisibility(View.GONE);
        }
    };

    private SingerMoreFragment moreFragment;
    public MoreItemController(WebView web, View loadingView, SingerMoreFragment fragment) {
        mWebView = web;
        mLoadingView = loadingView;
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(webViewClient_);
        moreFragment = fragment;
        bus.register(this);
    }

    public void loadMoreItem() {
        List<PluginInfo> pluginInfos = PluginManager.getInstance().getChannelPluginInfos();
        // A null or empty plugin list returns without touching the fragment.
        if (null == pluginInfos || pluginInfos.size() == 0)
            return;
        for (PluginInfo info : pluginInfos) {
            moreFragment.addMoreItem(info.url, info.text, info.icon, info.mode);
        }
    }

    public void showByAnim(String url) {
        mWebView.setVisibility(View.VISIBLE);
        // The URL goes into the view tag so the end-of-animation listener loads the most recently
        // set URL, even if showByAnim was called again before the slide-in finished.
        mWebView.setTag(url);
        Animation anim = AnimationUtils.loadAnimation(AppApplication.getContext(), R.anim.slide_bottom_in);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Loading waits for the slide-in to end, so the page does not start rendering
                // while the view is still moving.
                mWebView.loadUrl((String) mWebView.getTag());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mWebView.startAnimation(anim);
        bus.post(new ShowEvent(ShowEvent.FLOAT_LAYER_SHOW, null));
    }

    public boolean isShowing() {
        return mWebView != null && mWebView.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true when the back press was consumed by starting the slide-out, and false so the
     * caller can handle back itself.
     */
    public boolean handleBack() {
        if (isShowing()) {
            hideByAnim();
            return true;
        }
        return false;
    }
    public void hideByAnim() {
        // Only the loading view hides at once; the WebView becomes GONE when the slide-out ends,
        // so isShowing stays true for the length of the animation.
        mLoadingView.setVisibility(View.GONE);
        Animation anim = AnimationUtils.loadAnimation(AppApplication.getContext(), R.anim.slide_bottom_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mWebView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mWebView.startAnimation(anim);
    }

    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            // HIDE_FLOAT_LAYER_ANI slides the layer out, while HIDE_FLOAT_LAYER below hides the
            // WebView and loading view at once with no animation.
            case ShowEvent.HIDE_FLOAT_LAYER_ANI:
                if (mWebView != null && mWebView.getVisibility() == View.VISIBLE) {
                   hideByAnim();
                }
                break;
            case ShowEvent.HIDE_FLOAT_LAYER:
                if (mWebView != null && mWebView.getVisibility() == View.VISIBLE) {
                    mWebView.setVisibility(View.GONE);
                    mLoadingView.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Balances the bus registration made in the constructor.
     */
    public void gc() {
        bus.unregister(this);
    }
}

/*
 * Hosts a WebView that shows one URL passed in the launching intent and keeps link handling on
 * that URL's host. Links to other hosts, non-http schemes and .apk files are handed to other apps
 * through ACTION_VIEW. A JavaScript object named "rcapis" is exposed to the page, and the public
 * setters for orientation, full screen, title bar and closing post their work to the UI thread.
 * The chosen orientation, full-screen and title states are kept in fields and reapplied in
 * onResume. Back presses walk the page history or close the activity, depending on the back type
 * passed in the intent.
 */
package rc.letshow.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.GoogleAnalyticsManager;

/**
 *
 * 作用：webview功能
 * */
public class WebViewActivity extends CustomActionBarActivity implements View.OnClickListener {
    public static final int BACK_ACTIVITY = 1;
    public static final int BACK_WEBVIEW = 2;
    public static final int REQUEST_RECHARGE = 0;

    private static final int AUTO = 0;
    private static final int LANDSCAPE = 1;
    private static final int PORTRAIT = 2;

    private WebView webView_;
    private View loadingView_;
    /**
     * Defaults to walking the WebView history on back; BACK_ACTIVITY makes back close the activity
     * even when there is history.
     */
    private int backType = BACK_WEBVIEW;
    /**
     * Host of the first URL; shouldOverrideUrlLoading compares every later http link against it.
     */
    private String mHost;

    private int mOrientation = AUTO;
    private boolean mIsFullScreen;
    private boolean mIsTitleShow = true;
    private View mTitleView;

    @Override
    protected void onSetContentView(Bundle savedInstanceState){
        setContentView(R.layout.activity_web_view);
    }

    /**
     * The intent must carry a non-null ACTION_WEBVIEW_URL, since filterUrl calls startsWith on it.
     */
    @SuppressLint("SetJavaScriptEnabled") @Override protected void onAfterSetContentView(Bundle savedInstanceState) {
        getCustomActionBarReturnView().setOnClickListener(this);
        TextView rightBtn = getCustomActionBarRightView();
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.refresh, 0, 0);
        rightBtn.setOnClickListener(this);

        mTitleView = findViewById(R.id.custom_action_bar);

        loadingView_ = findViewById(R.id.loading);

        Intent intent = getIntent();
        final String url = intent.getStringExtra("ACTION_WEBVIEW_URL");

        webView_ = (WebView)findViewById(R.id.webView);
        // A non-http URL such as a custom scheme is handed to another app, and this screen closes
        // without showing anything.
        if(filterUrl(webView_, url)){
            finish();
            return;
        }

        mHost = Uri.parse(url).getHost();
        String title = intent.getStringExtra("ACTION_WEBVIEW_TITLE");

        getCustomActionBarTitleView().setText(title);
        GoogleAnalyticsManager.getInstance().gaSendViewHit(title);

        Bundle bundle = intent.getBundleExtra("ACTION_WEBVIEW_BUNDLE");
        backType = intent.getIntExtra("ACTION_WEBVIEW_BACK_TYPE", BACK_WEBVIEW);

        // A caller may pass its own bridge object inside the bundle; it is rebound to this
        // activity so that it acts on the live instance and not on the one that created it.
        DefaultJavaScriptObject javaScriptObject = null;
        if(bundle != null)
            javaScriptObject = (DefaultJavaScriptObject) bundle.get("ACTION_WEBVIEW_BUNDLE_JSOBJECT");

        if(javaScriptObject == null) {
            javaScriptObject = new DefaultJavaScriptObject(this);
        }
        else if (javaScriptObject.getContext() != this){
            javaScriptObject.setContext(this);
        }

        // The page reaches this object through window.rcapis.
        webView_.addJavascriptInterface(javaScriptObject, "rcapis");
        WebSettings settings = webView_.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView_.setWebViewClient(webViewClient_);

        webView_.loadUrl(url);
    }

    @Override
    protected void onResume() {
    	// These calls reapply the state saved by the setters, because the window flags and
    	// requested orientation may have been reset while the activity was away.
    	setOrientation(mOrientation);
		setIsFullScreen(mIsFullScreen);
		setIsTitleShow(mIsTitleShow);
    	super.onResume();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// In locked landscape or portrait mode, the orientation field of the incoming
    	// configuration is overwritten before it reaches the base class; AUTO passes it through
    	// unchanged.
    	switch (mOrientation) {
			case LANDSCAPE:
				if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
					newConfig.orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				}
				break;
			case PORTRAIT:
				if (newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {
					newConfig.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
				break;
		}
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Can be called from any thread because the work is posted to the UI thread. AUTO leaves the
     * current requested orientation in place but still records AUTO for onResume.
     */
    public void setOrientation(final int orientation) {
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (orientation) {
					case LANDSCAPE:
						if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
						break;
					case PORTRAIT:
						if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
						break;
				}
				mOrientation = orientation;
			}
		});
    }
    
    public void setIsTitleShow(final boolean flag) {
    	// Unlike the other setters, the flag is stored at once on the calling thread rather than
    	// inside the posted runnable.
    	mIsTitleShow = flag;
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (flag) {
					mTitleView.setVisibility(View.VISIBLE);
				} else {
					mTitleView.setVisibility(View.GONE);
				}
			}
		});
    }
    
    public void setIsFullScreen(final boolean isFullScreen) {
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFullScreen) {
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
		    	mIsFullScreen = isFullScreen;
			}
		});
    } 
    
    public void close() {
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

    private boolean filterUrl(WebView webview, String url) {
        boolean handled = false;
        if(url.startsWith("http")) {
            if (url.endsWith(".apk")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            else
                webview.loadUrl(url);
        }
        else{
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handled = true;
        }

        return handled;
    }

    private WebViewClient webViewClient_ = new WebViewClient(){

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            LogUtil.d("WebViewActivity", "url:%s", url);
            if (url.startsWith("http") && mHost != null && !mHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
                filterUrl(webView, url);
            return true;
        }

        @Override
        public void onPageStarted(WebView webView, String url,
            Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            // The loading indicator is shown for each page start and hidden again in
            // onPageFinished.
            loadingView_.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            loadingView_.setVisibility(View.GONE);
        }

    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onClick(View v) {
        if(v.getId() == R.id.actionbar_return){
            goBack();
        }
        else if(v.getId() == R.id.actionbar_right){
            this.webView_.reload();
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so the system never finishes the activity directly.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goBack(){
        // Page history is used only in BACK_WEBVIEW mode; otherwise, or when there is no history
        // left, the activity ends with RESULT_OK.
        if(webView_.canGoBack() && backType == BACK_WEBVIEW){
            webView_.goBack();
        }
        else{
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

}

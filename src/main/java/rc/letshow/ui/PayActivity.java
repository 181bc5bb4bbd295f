/*
 * Shows the payment web page in a WebView, signed in with the stored token. On creation it reads
 * the token info from app data. If that is present it builds an auto-login URL carrying token,
 * uid, type and kind, logs the uid and loads the URL. The back button steps through the WebView
 * history before closing the screen, and the inner client keeps links inside the WebView.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.URLEncoder;

import rc.letshow.AppData;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.GoogleAnalyticsManager;

public class PayActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "PayActivity";
	private WebView webView;
	private ImageButton backBtn;
	private Button buttonLoginLogout;
	private TextView textInstructionsOrLink;
	private static final String URL_PREFIX_FRIENDS = "https://graph.facebook.com/me/friends?access_token=";

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.pay);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new HelloWebViewClient());
		webView.getSettings().setUseWideViewPort(true);
		TokenInfo tInfo = AppData.getInstance().getClientData().tokenInfo;
		// Without token info nothing is loaded and the page stays blank.
		if(tInfo!=null){
			// auto-login to the payment site, then open the mobile pay page
			String webUrl = "https://www.pay-portal.example/index.php?c=home&a=autoLogin&goto=mobilepay.index&scdc=1&token_type=2"
					+ "&param="+URLEncoder.encode(tInfo.token)
					+ "&uid=" + tInfo.uid
					+ "&type="+tInfo.type
					+ "&kind="+tInfo.kind;
			LogUtil.d(TAG,"goto pay, uid:%s", String.valueOf(tInfo.uid));
			webView.loadUrl(webUrl);
		}

		backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(this);
		
		GoogleAnalyticsManager.getInstance().gaSendEvent(GoogleAnalyticsManager.TrackerName.PAY_TRACKER, "充值", "打開充值頁面");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {

		case R.id.btn_back:
			// Only once the history is empty does back close the activity.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			break;
		}
	}

	// keeps navigation inside the WebView
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			// Returning true marks the URL as handled here, after loading it in this same view.
			return true;
		}
	}

}

/*
 * Discovery screen: lists plugin entries from PluginManager and opens each one in WebViewActivity
 * with the user's token fields appended to its URL, as it also does for the lottery page and a
 * test page reached from the title. The list is filled once in onStart, and its height is set from
 * the row count so every row fits. Plugin, showcard and lottery actions first pass through
 * LoginController. The back key exits the whole app instead of returning to a previous screen.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;

import rc.letshow.AppApplication;
import rc.letshow.AppData;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.model.PluginInfo;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.GoogleAnalyticsManager;
import rc.letshow.manager.PluginManager;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.ui.adapter.PluginAdapter;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.Util;

public class FaxianActivity extends CustomActionBarActivity {
    public static final String TAG = "DiscoveryActivity";

    private ListView lv_plugin;
    private PluginAdapter pluginAdapter;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_faxian);

        findViewById(R.id.actionbar_return).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onAfterSetContentView(Bundle savedInstanceState) {
        getCustomActionBarReturnView().setVisibility(View.GONE);
        getCustomActionBarTitleView().setText(R.string.title_activity_faxian);

        lv_plugin = (ListView) findViewById(R.id.lv_plugin);
        pluginAdapter = new PluginAdapter(this);
        lv_plugin.setAdapter(pluginAdapter);

        lv_plugin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are cast to PluginInfo; a null item is skipped and nothing opens.
                PluginInfo plugin = (PluginInfo) pluginAdapter.getItem(position);
                if (plugin != null) {
                    String url = addAuthParams(plugin.url);
                    startWebViewActivity(plugin.text, url);
                }
            }
        });
    }

    public void startWebViewActivity(String title, String url) {
        // The page opens only when the check returns false; when it returns true, nothing is
        // started here.
        if (!LoginController.getInstance().checkFbOrGuestLogin(true, this)) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("ACTION_WEBVIEW_URL", url);
            intent.putExtra("ACTION_WEBVIEW_TITLE", title);
            intent.putExtra("ACTION_WEBVIEW_BACK_TYPE", 1);
            startActivity(intent);
        }
    }

    public String addAuthParams(String base_url) {
        // tokenInfo must be non-null; each value is prefixed with "", so a null token becomes the
        // text "null".
        TokenInfo tInfo =  AppData.getInstance().getClientData().tokenInfo;

        String param = "";
        param = HttpUtil.addParam(param, "token", "" + tInfo.token);
        param = HttpUtil.addParam(param, "uid", "" + tInfo.uid);
        param = HttpUtil.addParam(param, "type", "" + tInfo.type);
        param = HttpUtil.addParam(param, "kind", "" + tInfo.kind);

        String new_url = base_url;
        if (new_url.indexOf("?") < 0) {
            new_url += "?";
        } else {
            new_url += "&";
        }
        new_url += param;
        return new_url;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Filled only while empty, so later onStart calls leave the rows as they are.
        if (lv_plugin.getCount() == 0) {
            ArrayList<PluginInfo> lsPlugin = PluginManager.getInstance().getDiscoverPluginInfos();
            if (lsPlugin.size() > 0) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lv_plugin.getLayoutParams();
                if (params != null) {
                    // Each row is given 50dp converted to pixels; with 3 plugins the list is 150dp
                    // tall.
                    params.height = lsPlugin.size() * Util.dip2px(FaxianActivity.this, 50.0F);
                    lv_plugin.setLayoutParams(params);
                }
                pluginAdapter.setData(lsPlugin);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onTitleMutilClick(TextView title) {
        // Builds the test page URL by hand: the token is URL-encoded, followed by uid, type, kind
        // and a device id, and it opens without the login check used by the other actions.
        TokenInfo tokenInfo = WidgetApp.getInstance().getApiCore().getLoginApi().getTokenInfo();
        String param = "http://liveapp.example/apps/test/index.php?";
        param += "token=" + URLEncoder.encode(tokenInfo.token) + "&uid=" + tokenInfo.uid
                + "&type=" + tokenInfo.type + "&kind=" + tokenInfo.kind;

        param += "&dev=" + AppApplication.getContext().getDeviceId_2();

        Intent intent = new Intent(FaxianActivity.this, WebViewActivity.class);
        intent.putExtra("ACTION_WEBVIEW_URL", param);
        intent.putExtra("ACTION_WEBVIEW_TITLE", getResources().getString(R.string.egg_debug));
        startActivity(intent);
    }

    public void onShowcardCenter(View v) {
        if (!LoginController.getInstance().checkFbOrGuestLogin(true, this)) {
            startActivity(new Intent(FaxianActivity.this, ShowcardCenterActivity.class));
            UserActionTracker.sendAction(R.string.showcard_center, TAG);
        }
    }

    public void onLottery(View v) {
        if (!LoginController.getInstance().checkFbOrGuestLogin(true, this)) {
            // Sends an analytics event to the gift tracker before opening the lottery page.
            GoogleAnalyticsManager.getInstance().gaSendEvent(GoogleAnalyticsManager.TrackerName.GIFT_TRACKER, "砸蛋抽奖", "砸蛋抽奖");
            String url = "http://liveapp.example/apps/egg/index.php?";
            url = addAuthParams(url);
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("ACTION_WEBVIEW_URL", url);
            intent.putExtra("ACTION_WEBVIEW_TITLE", getResources().getString(R.string.egg_choujiang));
            startActivity(intent);
            UserActionTracker.sendAction(R.string.egg_choujiang, TAG);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean dealed = false;
        // Only the first down event of the back key exits the app; auto-repeats from a held key
        // fall through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            WidgetApp.getInstance().exitApp();
            dealed = true;
        }
        return dealed ? true : super.onKeyDown(keyCode, event);
    }
}

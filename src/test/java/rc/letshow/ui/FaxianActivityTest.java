/*
 * Signs in and opens MainFrame, then waits until PluginManager holds the discover plugins served
 * by the stub server before switching to the discover tab. The plugin row's title is checked, and
 * clicking the row starts WebViewActivity. That activity is built from the recorded intent, and
 * its title and loaded URL are checked.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import rc.letshow.manager.PluginManager;

/** The discover tab lists the server's plugins; a plugin opens its page, signed with the user's token. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FaxianActivityTest {

    @Test
    public void aPluginOpensItsPage() throws Exception {
        TestServers.start();
        SignIn.as("fan_amy", "123456");
        MainFrame frame = Robolectric.buildActivity(MainFrame.class).setup().get();
        // Waiting before the tab switch means the discover activity starts with the plugin list
        // already fetched.
        TestServers.waitFor("the plugins", () -> !PluginManager.getInstance().getDiscoverPluginInfos().isEmpty());
        frame.findViewById(R.id.radio_find).performClick();
        FaxianActivity discover = (FaxianActivity) frame.getCurrentActivity();
        ListView plugins = (ListView) discover.findViewById(R.id.lv_plugin);
        // Two rows are expected, and the plugin is the one at index 1; row 0 is not asserted.
        TestServers.waitFor("the rows", () -> plugins.getChildCount() == 2);
        assertEquals("Test page", ((TextView) plugins.getChildAt(1).findViewById(R.id.row_title)).getText().toString());

        // Both the position and the id passed are 1.
        plugins.performItemClick(plugins.getChildAt(1), 1, 1);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals("Test page", web.getCustomActionBarTitleView().getText().toString());
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        // Only the token's place as the first query parameter is fixed, not its value.
        assertTrue(url, url.startsWith("http://liveapp.example/apps/test/index.php?token="));
        // 10101 is fan_amy's uid, and the ampersands on both sides mean uid is neither the first
        // nor the last parameter.
        assertTrue(url, url.contains("&uid=10101&"));
    }
}

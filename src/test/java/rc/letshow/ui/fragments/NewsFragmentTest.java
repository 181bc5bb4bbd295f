/*
 * Signs in through the client API, then adds the news fragment to a bare activity and waits for
 * three notices. The newest row must show the first 20 characters of its text. Clicking it must
 * start the news detail activity, which is built from that intent and must show the full text.
 */
package rc.letshow.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import rc.letshow.AppApplication;
import rc.letshow.TestServers;
import rc.letshow.api.WidgetApp;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.SystemNewsActivity;

/**
 * System news: the list holds the server's notices, newest first; a row opens the whole message.
 * No screen of the app hosts the fragment, so a bare activity does here.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NewsFragmentTest {

    @Test
    public void theNewestNoticeOpensInFull() throws Exception {
        TestServers.start();
        TestServers.waitFor("the service", () -> WidgetApp.getInstance().getApiCore() != null);
        WidgetApp.getInstance().getClientApi().loginByAccount("fan_amy", "123456");
        // This test waits for the application's logged-in flag instead of a login-state number,
        // and then waits for the profile to be loaded.
        TestServers.waitFor("the login", () -> AppApplication.getContext().isLogined());
        TestServers.waitFor("the profile", () -> UserInfoManager.getInstance().getMyInfo() != null);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its list view can be found on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NewsFragment()).commitNow();
        ListView list = (ListView) host.findViewById(R.id.listView);
        TestServers.waitFor("the notices", () -> list.getChildCount() == 3);
        // The row shows a 20-character excerpt: "Show Card members ge".
        assertEquals("Show Card members get a daily gift packet.".substring(0, 20),
                ((TextView) list.getChildAt(0).findViewById(R.id.row_content)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The started intent carries whatever the row passed on, and the detail screen is built
        // from it.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SystemNewsActivity news = Robolectric.buildActivity(SystemNewsActivity.class, open).setup().get();
        assertEquals("Show Card members get a daily gift packet.",
                ((TextView) news.findViewById(R.id.news_details)).getText().toString());
    }
}

/*
 * Logs in through LoginActivity and captures the started MainFrame intent. It builds MainFrame
 * from that intent and checks the home tab: the hot list holds the server's five singers with Mia
 * first and every row laid out, and the recommended grid lays out all three singers.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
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

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainFrameTest {

    @Test
    public void logInShowsTheHotSingersInTheHomeTab() throws Exception {
        TestServers.start();
        Application app = RuntimeEnvironment.getApplication();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This wait uses the application's service-started flag, whereas other tests wait for the
        // API core.
        TestServers.waitFor("the service", () -> AppApplication.getContext().isServiceStart());
        ((EditText) login.findViewById(R.id.phone)).setText("fan_amy");
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        // The lambda can't assign a local variable, so a one-element array carries the intent it
        // found out of the wait.
        Intent[] next = new Intent[1];
        // Unlike startedNext, this takes the first started activity, which the next line requires
        // to be MainFrame.
        TestServers.waitFor("the main frame", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MainFrame.class.getName(), next[0].getComponent().getClassName());

        // The frame is built from the captured intent, so whatever extras login put in it reach
        // MainFrame.
        MainFrame frame = Robolectric.buildActivity(MainFrame.class, next[0]).setup().get();
        Activity home = frame.getCurrentActivity();
        assertEquals(MainActivity.class, home.getClass());
        ListView hot = (ListView) home.findViewById(R.id.sigerListHot);
        // This wait only needs data to have arrived, and the exact count of five is asserted next.
        TestServers.waitFor("the hot list", () -> hot.getCount() > 0);
        // The server's five singers, the live one with the biggest audience first; every row is laid out.
        assertEquals(5, hot.getCount());
        // The child count counts rows actually laid out, so equality with the adapter count means
        // no row was left out.
        assertEquals(5, hot.getChildCount());
        assertEquals("Mia", ((TextView) hot.getChildAt(0).findViewById(R.id.singerName)).getText().toString());
        // All three recommended singers are laid out, in rows of two inside the scroll view.
        GridView recommended = (GridView) home.findViewById(R.id.singer_gridView);
        // Both counts are checked inside the wait, because the adapter can fill before the grid
        // has laid out its cells.
        TestServers.waitFor("three recommended singers, each laid out",
                () -> recommended.getCount() == 3 && recommended.getChildCount() == 3);
    }
}

package rc.letshow.ui;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import stub.server.StubServer;

/** The home tab: pulling the singer lists down loads them again from the server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainActivityTest {

    @Test
    public void pullingDownShowsTheServersNewOrder() throws Exception {
        StubServer server = TestServers.start();
        SignIn.as("fan_amy", "123456");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView hot = (ListView) home.findViewById(R.id.sigerListHot);
        TestServers.waitFor("the hot list", () -> hot.getCount() == 5);
        assertEquals("Yuki", nick(hot, 2));

        // Ken goes live before 30 people: third by audience, after Mia (128) and Leo (64).
        server.state().setLive(10004, true, 30);
        pullDown(home.findViewById(R.id.main_content));
        TestServers.waitFor("the new order", () -> nick(hot, 2).equals("Ken"));
        assertEquals("Yuki", nick(hot, 3));
    }

    private static String nick(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.singerName)).getText().toString();
    }

    /** A finger drags the view down from its upper part by half its height and lets go. */
    private static void pullDown(View v) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, v.getWidth() / 2f,
                    v.getHeight() / 4f + i * v.getHeight() / 20f, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }
}

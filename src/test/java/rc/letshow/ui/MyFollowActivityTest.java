/*
 * Unfollows Mia from MyFollowActivity. A row click reveals its buttons, and the unfollow button
 * opens an AlertDialog fragment tagged "update", which is confirmed by its Unfollow button. The
 * test checks the list drops to one, the title count follows, and the server keeps only uid 10003.
 * It then opens MainFrame, switches the home list to followed, and expects only Yuki. The button
 * helper finds the dialog button by its text.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import rc.letshow.ui.dialog.AlertDialog;
import stub.server.StubServer;

/** My follows: unfollowing a singer there, then the home's followed list. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MyFollowActivityTest {

    @Test
    public void unfollowingMiaDropsHerHereAndFromTheHomeFollowedList() throws Exception {
        StubServer server = TestServers.start();
        SignIn.as("fan_amy", "123456");
        MyFollowActivity follows = Robolectric.buildActivity(MyFollowActivity.class).setup().get();
        ListView list = (ListView) follows.findViewById(R.id.lv_follow);
        // fan_amy starts with two follows on the stub server.
        TestServers.waitFor("my follows", () -> list.getCount() == 2);
        View mia = list.getChildAt(0);
        assertEquals("Mia", ((TextView) mia.findViewById(R.id.tv_nick)).getText().toString());

        mia.performClick(); // the row opens its buttons
        mia.findViewById(R.id.btn_unfollow).performClick();
        // Idling runs the queued fragment transaction, so the dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) follows.getSupportFragmentManager().findFragmentByTag("update");
        // The button is matched by text because the test does not fix whether confirm or cancel
        // carries "Unfollow".
        button(ask.getView(), "Unfollow").performClick();
        TestServers.waitFor("the unfollow", () -> list.getCount() == 1);
        assertEquals(follows.getString(R.string.my_follow) + "(1)",
                ((TextView) follows.findViewById(R.id.tv_title)).getText().toString());
        // Copying the follows into a list compares them by content in iteration order, whatever
        // collection type they are kept in.
        assertEquals(Arrays.asList(10003L), new ArrayList<>(server.state().findLogin("fan_amy").follows));

        MainFrame frame = Robolectric.buildActivity(MainFrame.class).setup().get();
        MainActivity home = (MainActivity) frame.getLocalActivityManager().getCurrentActivity();
        ListView singers = (ListView) home.findViewById(R.id.sigerListHot);
        // The home lists must load before the tab switch, so the followed view is built from
        // fetched data.
        TestServers.waitFor("the home lists", () -> singers.getCount() > 1);
        home.findViewById(R.id.radio_follow).performClick();
        // The same ListView shows the followed list. An adapter count below 5 shows it is no
        // longer the full hot list, and a child count above 0 shows its rows are laid out.
        TestServers.waitFor("the followed list", () -> singers.getAdapter().getCount() < 5 && singers.getChildCount() > 0);
        assertEquals(1, singers.getCount());
        assertEquals("Yuki", ((TextView) singers.getChildAt(0).findViewById(R.id.singerName)).getText().toString());
    }

    /** The dialog's button that shows that text. */
    private static Button button(View dialog, String text) {
        // Only the confirm and cancel ids are tried, and if neither shows the text, the
        // AssertionError names the missing text.
        for (int id : new int[] {R.id.btn_confirm, R.id.btn_cancel}) {
            Button b = (Button) dialog.findViewById(id);
            if (b.getText().toString().equals(text)) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }
}

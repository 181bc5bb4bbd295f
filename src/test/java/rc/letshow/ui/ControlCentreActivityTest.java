/*
 * Signs in as fan_amy and opens MainFrame, then clicks the "me" radio button so MainFrame's hosted
 * activity becomes ControlCentreActivity. The test checks the header's nick, id and coin balance
 * against the stub server's account, then clicks the follows row and expects MyFollowActivity to
 * be started.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;

/** The "me" tab: the signed-in user's header and the menu rows. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ControlCentreActivityTest {

    @Test
    public void theMeTabShowsMyProfileAndItsFollowsRowOpensMyFollows() throws Exception {
        TestServers.start();
        SignIn.as("fan_amy", "123456");
        MainFrame frame = Robolectric.buildActivity(MainFrame.class).setup().get();
        frame.findViewById(R.id.radio_mine).performClick();
        // In paused looper mode the tab switch sits queued on the main looper, and idling runs it
        // so the current activity is the me tab before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Activity me = frame.getLocalActivityManager().getCurrentActivity();
        assertEquals(ControlCentreActivity.class, me.getClass());
        assertEquals("Amy", ((TextView) me.findViewById(R.id.tv_nick)).getText().toString());
        assertEquals("ID:fan_amy", ((TextView) me.findViewById(R.id.tv_id)).getText().toString());
        // The balance is shown with a grouping comma, so the string compared is "5,000" and not a
        // bare number.
        assertEquals("5,000", ((TextView) me.findViewById(R.id.coinBalance)).getText().toString());

        ListView rows = (ListView) me.findViewById(android.R.id.list);
        assertEquals(me.getString(R.string.menu_my_follow_text),
                ((TextView) rows.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        // Row 1 is the follows row, as its title was just checked. The click goes through the
        // list's item handler, and the started intent is read from the application's shadow.
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        assertEquals(MyFollowActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}

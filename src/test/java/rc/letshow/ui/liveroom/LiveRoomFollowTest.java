/*
 * Follows and unfollows the singer from the room bar. The follow and following views swap
 * visibility on each change. The server's follows set for account 10101 is checked after each
 * step. Unfollowing goes through a confirm dialog found by its fragment tag.
 */
package rc.letshow.ui.liveroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import rc.letshow.TestServers;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.AlertDialog;
import stub.server.StubServer;

/** Following the singer from the room's bar, and unfollowing through the confirm dialog. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveRoomFollowTest {

    @Test
    public void followAndUnfollowTheSinger() throws Exception {
        StubServer server = TestServers.start();
        LiveRoomActivity room = Room.enter("fan_amy", "123456", 1); // Leo, whom Amy does not follow
        View follow = room.findViewById(R.id.lb_like);
        View following = room.findViewById(R.id.lb_unlike);
        assertEquals(View.VISIBLE, follow.getVisibility());

        follow.performClick();
        // A follow shows the following view and hides the follow one.
        TestServers.waitFor("the follow", () -> following.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, follow.getVisibility());
        // The toast uses its own layout, so its text is read from its message view.
        TextView tip = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(room.getString(R.string.follow_singer_success), tip.getText().toString());
        // Leo is uid 10002, and the server now lists him among Amy's follows.
        assertTrue(server.state().account(10101).follows.contains(10002L));

        following.performClick();
        // The confirm dialog is a fragment tagged "update", and it appears only after the looper
        // runs.
        TestServers.waitFor("the dialog", () -> room.getSupportFragmentManager().findFragmentByTag("update") != null);
        AlertDialog confirm = (AlertDialog) room.getSupportFragmentManager().findFragmentByTag("update");
        confirm.getDialog().findViewById(R.id.btn_cancel).performClick(); // "Unfollow"
        TestServers.waitFor("the unfollow", () -> follow.getVisibility() == View.VISIBLE);
        // After the unfollow the server's set no longer holds 10002.
        assertFalse(server.state().account(10101).follows.contains(10002L));
    }
}

/*
 * Checks leaving a room. Bob joins over a raw line, so the leave can be seen from his side. A full
 * Back key press opens a confirm dialog tagged "update" and does not finish the room. OK in that
 * dialog finishes the room, Bob hears Amy leave, and the home singer grid shows again.
 */
package rc.letshow.ui.liveroom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.AlertDialog;
import stub.server.StubServer;

/** Leaving: Back asks first, OK leaves the room on the server and closes it, back to home. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveRoomLeaveTest {

    @Test
    public void backThenOkLeavesTheRoom() throws Exception {
        StubServer server = TestServers.start();
        LiveRoomActivity room = Room.enter("fan_amy", "123456", 0);
        Room.Peer bob = new Room.Peer(server);
        bob.says("login fan_bob 123456");
        bob.says("join 20001 20001");
        // Bob's onUserInit line for Amy confirms that both are in the room before she leaves.
        TestServers.waitFor("Bob to see Amy", () -> bob.hasHeard("onUserInit 10101 0 0 Amy"));

        // Both the down and the up events are sent, the full press that opens the dialog.
        room.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        room.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestServers.waitFor("the dialog", () -> room.getSupportFragmentManager().findFragmentByTag("update") != null);
        // The dialog alone does not finish the room.
        assertFalse(room.isFinishing());
        AlertDialog ask = (AlertDialog) room.getSupportFragmentManager().findFragmentByTag("update");
        ask.getDialog().findViewById(R.id.btn_confirm).performClick();

        // Confirming finishes the room at once, before the server's leave line reaches Bob.
        assertTrue(room.isFinishing());
        TestServers.waitFor("Bob to see Amy leave", () -> bob.hasHeard("onUserLeave 10101"));
        assertTrue(Room.home.findViewById(R.id.singer_gridView).isShown());
    }
}

/*
 * Checks that deleting a conversation by swiping removes it both from the chat tab and from
 * storage. Bob's message creates the conversation, and the test waits until it is stored. A
 * synthetic drag then reveals the swipe menu, and its delete item is clicked. Finally the stored
 * record list is reloaded from scratch to prove the deletion reached the files.
 */
package rc.letshow.ui.im;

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
import rc.letshow.common.task.TaskManager;
import rc.letshow.ui.R;
import rc.letshow.ui.im.utils.ChatMsgHelper;
import rc.letshow.ui.im.utils.ChatRecordHelper;
import stub.server.StubServer;

/** Amy swipes her conversation with Bob away: it leaves the list and the stored list. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChatFragmentTest {

    @Test
    public void aSwipedAwayConversationIsGoneAndStaysGone() throws Exception {
        StubServer server = TestServers.start();
        ImUsers.signIn("fan_amy", "123456");
        ImUsers.Line bob = new ImUsers.Line(server, "fan_bob", "123456", 10102);
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        // Switches to the chat tab so that the conversation list is the one on screen.
        friends.findViewById(R.id.im_tab_chat).performClick();
        ListView chats = (ListView) friends.findViewById(R.id.im_chat_fragment);
        bob.say("im msg 10101 1 hello");
        // Besides the row, the wait requires task 4064 to be gone from TaskManager. This makes the
        // later storage check start from a conversation that has already been stored.
        TestServers.waitFor("the conversation, stored", () -> chats.getChildCount() == 1
                && TaskManager.getInstance().findTask(4064) == null);
        View row = chats.getChildAt(0);
        assertEquals("hello", ((TextView) row.findViewById(R.id.im_chat_item_content)).getText().toString());
        View delete = row.findViewById(R.id.swipe_menu_item);
        // The menu holding the delete item starts invisible, and only the swipe reveals it.
        assertEquals(View.INVISIBLE, ((View) delete.getParent()).getVisibility());

        // A finger drags the row from the right edge to the left one; the delete button shows.
        float y = row.getTop() + row.getHeight() / 2f;
        // All events share the down time t and are 20 ms apart.
        long t = SystemClock.uptimeMillis();
        // Eleven events go out: i = 0 is DOWN, 1 to 9 are MOVE, and 10 is UP.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x falls linearly from width - 1 to 0. With a width of 480 it goes 479, 431.1, 383.2,
            // and so on down to 0.
            chats.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, (chats.getWidth() - 1) * (10 - i) / 10f, y, 0));
        }
        // The drag must leave the menu visible before delete can be clicked.
        assertEquals(View.VISIBLE, ((View) delete.getParent()).getVisibility());
        delete.performClick();
        TestServers.waitFor("the empty list", () -> chats.getChildCount() == 0);

        // What the app reads back from its files at the next start no longer holds it.
        TestServers.waitFor("the stored list without Bob", () -> {
            // Clearing the in-memory helper first makes loadRecordList refill it only from what is
            // stored. Repeating this inside waitFor allows for the write finishing late.
            ChatMsgHelper.getInstance().clear();
            ChatRecordHelper.getInstance().loadRecordList();
            return ChatMsgHelper.getInstance().getHisRecordList().isEmpty();
        });
    }
}

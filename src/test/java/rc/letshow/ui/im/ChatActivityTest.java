/*
 * Drives a two-way IM chat from Amy's side through the app and from Bob's side as a raw socket
 * line on the stub server. Bob's friend request is accepted first, because the chat is opened from
 * Amy's friends list and his row only exists after that. Amy's message is checked as it arrives on
 * Bob's socket, and Bob's reply as a row in Amy's chat view. Each wait depends on the server's
 * answer to the step before it, so the order of steps matters.
 */
package rc.letshow.ui.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import rc.letshow.ui.R;
import rc.letshow.ui.im.utils.IMMsgManager;
import stub.server.StubServer;

/** Amy opens the chat with her friend Bob from her list; messages go both ways. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChatActivityTest {

    @Test
    public void amyAndBobExchangeMessages() throws Exception {
        StubServer server = TestServers.start();
        ImUsers.signIn("fan_amy", "123456");
        // Bob is uid 10102. The lines he sends address Amy as 10101.
        ImUsers.Line bob = new ImUsers.Line(server, "fan_bob", "123456", 10102);
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        ListView list = (ListView) friends.findViewById(R.id.im_fri_fragment);
        bob.say("im add 10101 hi");
        // Waiting for the request list to be non-null means replyRequest only runs after the app
        // has received Bob's request.
        TestServers.waitFor("Bob's request", () -> IMMsgManager.getInstance().getFriendReqList() != null);
        IMMsgManager.getInstance().replyRequest(10102, true);
        // The row at index 0 is not Bob's, so two children means his row has arrived, and the
        // click below targets index 1.
        TestServers.waitFor("Bob in the list", () -> list.getChildCount() == 2);

        list.performItemClick(list.getChildAt(1), 1, 1);
        // Under Robolectric the click only records the intent. The chat activity is built from
        // that intent by hand, so it gets the extras the list put there.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next).setup().get();
        ListView messages = (ListView) chat.findViewById(R.id.im_chat_listview);
        ((EditText) chat.findViewById(R.id.inputField)).setText("Hello Bob");
        chat.findViewById(R.id.live_chat_send_msg).performClick();
        // expect skips Bob's other lines until one starts with the prefix. The whole line carries
        // Amy's uid and then her text.
        assertEquals("onTextMessage 10101 Hello Bob", bob.expect("onTextMessage "));
        // Sending clears the input field.
        assertEquals("", ((EditText) chat.findViewById(R.id.inputField)).getText().toString());

        bob.say("im msg 10101 1 Hi Amy");
        // The friendship's own line, hers, then his.
        TestServers.waitFor("Bob's message", () -> messages.getChildCount() == 3);
        View last = messages.getChildAt(2);
        assertEquals("Bob", ((TextView) last.findViewById(R.id.im_chat_item_name)).getText().toString());
        assertEquals("Hi Amy", ((TextView) last.findViewById(R.id.im_chat_item_msg)).getText().toString());
        // Index 1 holds Amy's own message, between the friendship line at 0 and Bob's at 2.
        assertEquals("Hello Bob", ((TextView) messages.getChildAt(1).findViewById(R.id.im_chat_item_msg)).getText().toString());
    }
}

/*
 * Checks that a friend accepted from the other side appears in an open friends list. Amy sends a
 * request to Bob through IMMsgManager. Bob's line confirms it arrived and answers with a reply
 * line. Amy's list, already on screen, must then grow a row with Bob's nick, and the chat tab's
 * unread marker must show.
 */
package rc.letshow.ui.im;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import rc.letshow.ui.R;
import rc.letshow.ui.im.utils.IMMsgManager;
import stub.server.StubServer;

/** Bob accepts Amy's request on his side: he shows up in her friends list while it is open. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FriendsActivityTest {

    @Test
    public void bobAcceptingAmysRequestPutsHimInHerList() throws Exception {
        StubServer server = TestServers.start();
        ImUsers.signIn("fan_amy", "123456");
        ImUsers.Line bob = new ImUsers.Line(server, "fan_bob", "123456", 10102);
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        ListView list = (ListView) friends.findViewById(R.id.im_fri_fragment);
        // Header rows are subtracted, so Amy starts with no friends at all.
        assertEquals(0, list.getCount() - list.getHeaderViewsCount());

        // Sends the request to uid 10102 with both accounts, both nicks and Amy's message.
        IMMsgManager.getInstance().validateFriend(10102, "fan_bob", "Bob", "fan_amy", "Amy", "hi");
        // Bob replies only after his line shows the request, so the reply cannot overtake it.
        bob.expect("onFriendRequest 10101 ");
        bob.say("im reply 10101 1");
        // Waits for the row count and the nick together, because the row can be there before its
        // text is filled in.
        TestServers.waitFor("Bob in the list", () -> list.getChildCount() == 2
                && "Bob".equals(((TextView) list.getChildAt(1).findViewById(R.id.im_friend_item_text)).getText().toString()));
        // The chat that the friendship opened is unread.
        assertEquals(View.VISIBLE, friends.findViewById(R.id.im_chat_new_iv).getVisibility());
    }
}

/*
 * Covers room chat in both directions and the audience list. Amy enters room 20001 through the
 * app. Bob joins over a raw line, and his onUserInit echo confirms it before Amy types. Amy's
 * text, with plus and percent signs, must reach Bob unchanged, and Bob's reply must show after
 * hers. Both then appear in the audience tab.
 */
package rc.letshow.ui.liveroom;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import rc.letshow.ui.R;
import stub.server.StubServer;

/** Room chat: the user's line reaches the room as typed; a second user joins and chats, and both show. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveRoomChatTest {

    @Test
    public void aChatLineGoesToTheRoomAndTheOtherUsersLineAndPresenceShow() throws Exception {
        StubServer server = TestServers.start();
        LiveRoomActivity room = Room.enter("fan_amy", "123456", 0);
        Room.Peer bob = new Room.Peer(server);
        bob.says("login fan_bob 123456");
        bob.says("join 20001 20001");
        // Waiting for Bob's own user line means Amy's chat is only sent once he is in the room to
        // hear it.
        TestServers.waitFor("Bob to join", () -> bob.hasHeard("onUserInit 10102 1 0 Bob"));

        // The emoji button is pressed before typing, so the text goes out with that panel toggled.
        room.findViewById(R.id.chat_emojiBtn).performClick();
        ((EditText) room.findViewById(R.id.inputField)).setText("1+1 = 100% true");
        room.findViewById(R.id.live_chat_send_msg).performClick();
        // The plus and percent characters must arrive exactly as typed.
        TestServers.waitFor("Bob to hear Amy", () -> bob.hasHeard("onTextChat 10101 1+1 = 100% true"));
        bob.says("text hi Amy");

        ListView chat = (ListView) room.findViewById(R.id.chat_msg_list);
        TestServers.waitFor("both lines", () -> chat.getChildCount() == 2);
        // Amy's line is first, because Bob only replies after hearing it.
        assertEquals(Arrays.asList("Amy", "Bob"), Room.texts(chat, R.id.tv_sender));
        assertEquals(Arrays.asList("1+1 = 100% true", "hi Amy"), Room.texts(chat, R.id.tv_message));

        // The audience list sits behind the audience navigation item and then its radio tab.
        room.findViewById(R.id.live_nav_audience_1).performClick();
        room.findViewById(R.id.radio_audience).performClick();
        ListView audience = (ListView) room.findViewById(R.id.guard_list);
        TestServers.waitFor("the audience", () -> audience.getChildCount() == 2);
        // Amy is listed before Bob here, the order in which they entered this room.
        assertEquals(Arrays.asList("Amy", "Bob"), Room.texts(audience, R.id.audience_name));
    }
}

/*
 * Checks sending one flower to the singer. Amy's flower counter must first show 5. Tapping it must
 * drop that to 4 and raise singer 10001's flower total on the server by one. The room chat must
 * then show a system line naming Amy and Mia.
 */
package rc.letshow.ui.liveroom;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import rc.letshow.ui.R;
import stub.server.StubServer;

/** Flowers: tapping the flower counter sends one; the count drops and the room is told. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveRoomFlowerTest {

    @Test
    public void tappingTheFlowerSendsOneToTheSinger() throws Exception {
        StubServer server = TestServers.start();
        LiveRoomActivity room = Room.enter("fan_amy", "123456", 0);
        TextView count = (TextView) room.findViewById(R.id.gift_number);
        // The counter starts at 5 once the room has loaded it.
        TestServers.waitFor("the flowers", () -> count.getText().toString().equals("5"));
        // The singer's server-side total is read before the tap, so only the change is checked.
        int before = server.state().account(10001).flower;

        room.findViewById(R.id.flower_time).performClick();
        TestServers.waitFor("one flower less", () -> count.getText().toString().equals("4"));
        // One tap moves one flower: Amy goes 5 to 4, and the singer goes before to before + 1.
        assertEquals(before + 1, server.state().account(10001).flower);
        ListView chat = (ListView) room.findViewById(R.id.lv_message);
        TestServers.waitFor("the flower in the chat", () -> chat.getChildCount() == 1);
        // The system line is the app's own string, formatted with the sender first and the singer
        // second.
        assertEquals(room.getString(R.string.group_chat_flower, "Amy", "Mia"),
                Room.texts(chat, R.id.tv_group_chat_system_msg).get(0));
    }
}

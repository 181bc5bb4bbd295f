/*
 * Checks what a newly entered room shows. Bob joins room 20001 before Amy enters from home, so the
 * server already has him in the audience. Mia's nick and level come from the singer bar, and the
 * audience tab lists both users.
 */
package rc.letshow.ui.liveroom;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import rc.letshow.ui.R;
import stub.server.StubServer;

/** Tapping a singer on home opens the room: the singer's bar and the audience the server has. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveRoomEnterTest {

    @Test
    public void tappingASingerOpensTheRoomWithItsAudience() throws Exception {
        StubServer server = TestServers.start();
        // Bob joins first, so the audience Amy receives on entering already includes him.
        Room.Peer bob = new Room.Peer(server);
        bob.says("login fan_bob 123456");
        bob.says("join 20001 20001");
        LiveRoomActivity room = Room.enter("fan_amy", "123456", 0);
        assertEquals("Mia", ((TextView) room.findViewById(R.id.singer_nick)).getText().toString());
        // Mia's level and fans, as the show plugin gave them.
        assertEquals("4", ((TextView) room.findViewById(R.id.singer_level)).getText().toString());

        room.findViewById(R.id.live_nav_audience_1).performClick();
        room.findViewById(R.id.radio_audience).performClick();
        ListView list = (ListView) room.findViewById(R.id.guard_list);
        TestServers.waitFor("the audience", () -> list.getChildCount() == 2);
        // Bob is before Amy, the reverse of the chat test, where Amy entered first.
        assertEquals(Arrays.asList("Bob", "Amy"), Room.texts(list, R.id.audience_name));
    }
}

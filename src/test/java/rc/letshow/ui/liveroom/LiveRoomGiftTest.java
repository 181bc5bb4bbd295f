/*
 * Buys a normal gift and a senior gift from the room's gift panel. Each buy is checked through the
 * coin label, and the final balance also on the server. Both gifts must then show in the room chat
 * with Amy as sender and a count of one. The send helper finds a gift cell by its name, because
 * the pager builds its cells only after loading.
 */
package rc.letshow.ui.liveroom;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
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

/** Gifts: a gift bought from the panel lowers the coins and shows in the room, a senior one too. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveRoomGiftTest {

    @Test
    public void sendingGiftsLowersTheCoinsAndShowsThemInTheRoom() throws Exception {
        StubServer server = TestServers.start();
        LiveRoomActivity room = Room.enter("fan_amy", "123456", 0);
        room.findViewById(R.id.room_gift_btn).performClick();
        TextView coins = (TextView) room.findViewById(R.id.money_count);
        // Amy starts with 5010 coins.
        assertEquals("5010", coins.getText().toString());

        send(room, "Heart");
        // A heart costs 10 (5010 to 5000) and a sports car 1000 (5000 to 4000).
        TestServers.waitFor("the coins after a heart", () -> coins.getText().toString().equals("5000"));
        // The sports car sits in the senior tab, which must be open before it can be found.
        room.findViewById(R.id.gift_title_tv_senior).performClick();
        send(room, "Sports car");
        TestServers.waitFor("the coins after a car", () -> coins.getText().toString().equals("4000"));
        // The server holds the same balance as the label.
        assertEquals(4000, server.state().account(10101).coins);

        // Each gift the room was told of, with its sender and count, in the chat.
        ListView chat = (ListView) room.findViewById(R.id.lv_message);
        TestServers.waitFor("both gifts in the chat", () -> chat.getChildCount() == 2);
        assertEquals(Arrays.asList("Amy", "Amy"), Room.texts(chat, R.id.tv_sender));
        assertEquals(Arrays.asList("x 1", "x 1"), Room.texts(chat, R.id.gift_count));
    }

    /** Taps the gift with that name in the panel's pager, then Send. */
    private static void send(LiveRoomActivity room, String name) throws Exception {
        View pager = room.findViewById(R.id.gift_all_viewpager);
        TestServers.waitFor(name + " in the panel", () -> Room.withText(pager, R.id.gift_item_name, name) != null);
        View cell = Room.cellOf(Room.withText(pager, R.id.gift_item_name, name), GridView.class);
        GridView grid = (GridView) cell.getParent();
        int position = grid.getPositionForView(cell);
        // Passes the grid's own position and id for the cell, the same arguments a real tap on
        // that cell would give.
        grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
        room.findViewById(R.id.market_send_btn).performClick();
    }
}

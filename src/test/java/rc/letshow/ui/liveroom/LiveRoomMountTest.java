/*
 * Checks the mount shop and the garage in the room's More tab. Buying the Dragon lowers the coins
 * on the label, in the local profile, and on the server. A second buy is refused with the server's
 * no-coins answer, and the recharge button appears. In the owned tab, choosing the mount marks its
 * button as in use and disabled, and the server stores the choice.
 */
package rc.letshow.ui.liveroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import rc.letshow.TestServers;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.liveroom.mount.SimpleGridView;
import stub.server.StubServer;

/** Mounts from the more tab: buying one (and the server's no-coins answer), then riding it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveRoomMountTest {

    @Test
    public void buyAMountThenUseIt() throws Exception {
        StubServer server = TestServers.start();
        LiveRoomActivity room = Room.enter("fan_amy", "123456", 0);
        room.findViewById(R.id.live_nav_more_1).performClick();
        ListView more = (ListView) room.findViewById(R.id.lv_plugin);
        more.performItemClick(more.getChildAt(0), 0, 0); // "Mounts"
        View pager = room.findViewById(R.id.mount_all_viewpager);
        // The pager fills its cells only after loading, so the wait is for the Dragon cell itself.
        TestServers.waitFor("the shop", () -> Room.withText(pager, R.id.mount_item_name, "Dragon") != null);

        room.findViewById(R.id.radio_mount_market).performClick();
        // cellOf climbs from the name view to the SimpleGridView child, and that cell is clicked.
        Room.cellOf(Room.withText(pager, R.id.mount_item_name, "Dragon"), SimpleGridView.class).performClick();
        room.findViewById(R.id.market_send_btn).performClick();
        TextView coins = (TextView) room.findViewById(R.id.money_count);
        // 5010 minus the Dragon gives 2010, so the Dragon costs 3000.
        TestServers.waitFor("the purchase", () -> coins.getText().toString().equals("2010"));
        assertEquals(room.getString(R.string.buy_mount_success), tip());
        assertEquals(2010, server.state().account(10101).coins);
        // The local profile balance is updated as well as the label and the server.
        assertEquals(2010, UserInfoManager.getInstance().getMyInfo().getCoin()); // what the gift panel shows

        // A second one costs more than is left: the server's 168, and the recharge button.
        room.findViewById(R.id.market_send_btn).performClick();
        TestServers.waitFor("the refusal", () -> room.getString(R.string.buy_mount_error_168).equals(tip()));
        // The refusal shows the recharge button.
        assertEquals(View.VISIBLE, room.findViewById(R.id.market_buy_btn).getVisibility());

        room.findViewById(R.id.radio_my_mount).performClick();
        // In the owned tab, the Dragon's button reads the "use" text once the owned list has
        // loaded.
        TestServers.waitFor("the owned mount", () -> Room.withText(pager, R.id.mount_item_use_btn, room.getString(R.string.use)) != null);
        Button use = (Button) Room.withText(pager, R.id.mount_item_use_btn, room.getString(R.string.use));
        // The button's parent cell holds the name, which confirms that the button belongs to the
        // Dragon.
        assertEquals("Dragon", ((TextView) ((View) use.getParent()).findViewById(R.id.mount_item_name)).getText().toString());
        use.performClick();
        TestServers.waitFor("the mount in use", () -> Room.withText(pager, R.id.mount_item_use_btn, room.getString(R.string.using)) != null);
        // The mount in use shows "using" and cannot be picked again.
        assertFalse(Room.withText(pager, R.id.mount_item_use_btn, room.getString(R.string.using)).isEnabled());
        assertEquals(room.getString(R.string.choose_mount_success), tip());
        // The server stores the chosen mount as 2 under "mount" in the account's extra data.
        assertEquals(2, server.state().account(10101).extra.optInt("mount"));
    }

    /**
     * Like the follow tip, this toast uses its own layout, so the text is read from its message
     * view.
     */
    private static String tip() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }
}

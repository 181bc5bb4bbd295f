/*
 * Checks the room's share button end to end. A fan enters a singer's room, and the click must
 * start the share screen. Choosing the social option there must close that screen and log the
 * share request with the singer's live link, the title and the description, followed by a success
 * callback.
 */
package rc.letshow.ui.liveroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import rc.letshow.TestServers;
import rc.letshow.ui.R;
import rc.letshow.ui.ShareActivity;

/** Sharing the room: the share screen hands Facebook (its stand-in) the singer's live link. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveRoomShareTest {

    @Test
    public void shareToFacebookPostsTheSingersLink() throws Exception {
        TestServers.start();
        LiveRoomActivity room = Room.enter("fan_amy", "123456", 0);
        room.findViewById(R.id.btn_live_room_share).performClick();
        // Under Robolectric the click only records the intent, so the test takes it and builds the
        // share screen from it itself.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, next).setup().get();
        share.findViewById(R.id.share_fb).performClick();
        assertTrue(share.isFinishing());
        // The callback is logged some time after the click, so the test polls for it before
        // reading either log.
        TestServers.waitFor("the share", () -> !ShadowLog.getLogsForTag("FacebookController").isEmpty());
        assertEquals("share http://live.example/index.php?c=appLive&a=shareLive&uid=10001 title=LetShow"
                + " description=I am watching Mia live", ShadowLog.getLogsForTag("ShareDialog(stand-in)").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("FacebookController").get(0).msg.startsWith("onSuccess"));
    }
}

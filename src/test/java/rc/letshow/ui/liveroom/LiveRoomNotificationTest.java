/*
 * Drives the path from a followed singer going live to the fan's room. The app signs in as a fan,
 * and a second socket client logs in as the singer and switches her live state. The test then
 * reads the posted notification, hands its content intent to the running home frame and follows
 * the room activity that the frame starts.
 */
package rc.letshow.ui.liveroom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import rc.letshow.ui.MainFrame;
import rc.letshow.ui.R;
import stub.server.StubServer;

/** Bob follows Mia: her going live is a notification, and tapping it takes him from home into her room. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveRoomNotificationTest {

    @Test
    public void tappingMiaIsLiveOpensHerRoom() throws Exception {
        StubServer server = TestServers.start();
        Room.signIn("fan_bob", "123456");
        ActivityController<MainFrame> frame = Robolectric.buildActivity(MainFrame.class).setup();
        Room.Peer mia = new Room.Peer(server);
        mia.says("login singer_mia 123456");
        // Off then on, so the singer's state ends on live whatever it was at sign-in.
        mia.says("live off");
        mia.says("live on");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification comes only after the server's message is handled, so the test polls for
        // id 10001 before reading it.
        TestServers.waitFor("the notification", () -> shadowOf(nm).getNotification(10001) != null);
        Notification n = shadowOf(nm).getNotification(10001);
        assertEquals("Mia is live now", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // MainFrame is singleTask: Android hands the tap's intent to the running one.
        frame.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        // Room.started passes over any other activity started on the way and returns the room's
        // intent, which the controller then builds.
        LiveRoomActivity room = Robolectric.buildActivity(LiveRoomActivity.class, Room.started(LiveRoomActivity.class)).setup().get();
        TestServers.waitFor("Mia's bar", () -> "Mia".equals(((TextView) room.findViewById(R.id.singer_nick)).getText().toString()));
    }
}

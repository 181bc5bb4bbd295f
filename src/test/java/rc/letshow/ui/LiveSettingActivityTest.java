/*
 * Turns gift tips off in live settings and checks Configure at once. The test then leaves through
 * the return button and the full pause-stop-destroy lifecycle, and opens a fresh screen. That
 * screen must read the switch's state back from storage while the gift animation switch stays on.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import rc.letshow.Configure;
import rc.letshow.TestServers;

/** Live settings: a switch turned off stays off. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveSettingActivityTest {

    @Test
    public void turningGiftTipsOffIsKeptAndShownOnReopening() throws Exception {
        TestServers.start();
        SignIn.as("fan_amy", "123456");
        ActivityController<LiveSettingActivity> first = Robolectric.buildActivity(LiveSettingActivity.class).setup();
        Switch tips = (Switch) first.get().findViewById(R.id.sw_show_gift_tips);
        assertTrue(tips.isChecked());
        // The click writes to Configure immediately, before the screen leaves, as the next assert
        // checks.
        tips.performClick();
        assertFalse(Configure.ins().isEnableLiveGiftChatTips());
        first.get().findViewById(R.id.actionbar_return).performClick();
        first.pause().stop().destroy();

        LiveSettingActivity again = Robolectric.buildActivity(LiveSettingActivity.class).setup().get();
        assertFalse(((Switch) again.findViewById(R.id.sw_show_gift_tips)).isChecked());
        // The animation switch was never touched, so it shows that turning one switch off leaves
        // the other on.
        assertTrue(((Switch) again.findViewById(R.id.sw_enable_gift_animation)).isChecked());
    }
}

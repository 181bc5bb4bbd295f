/*
 * Sends feedback text through the title bar's right button and waits for FeedBackActivity to
 * finish. The test checks the success toast and that the saved draft was cleared. It then uploads
 * the runtime log from LogActivity and waits for one more toast with the success text.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import rc.letshow.Configure;
import rc.letshow.TestServers;

/** Feedback and the runtime log are sent to the server, which takes each (result 0). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FeedBackActivityTest {

    @Test
    public void feedbackAndTheLogAreSent() throws Exception {
        TestServers.start();
        SignIn.as("fan_amy", "123456");

        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback)).setText("The rank page loads slowly");
        feedback.findViewById(R.id.btn_title_right).performClick();
        TestServers.waitFor("the feedback sent", feedback::isFinishing);
        // The feedback toast uses a custom view, so its text is read from the message TextView;
        // the log toast below is read as plain toast text.
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(feedback.getString(R.string.send_feedback_succ), toast.getText().toString());
        // An empty string after success means the kept feedback draft was cleared.
        assertEquals("", Configure.ins().getTempFeedbackSaved());

        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        // The feedback toast is already counted, so the count taken before the click lets the wait
        // detect only the new log toast.
        int toasts = ShadowToast.shownToastCount();
        log.findViewById(R.id.uploadBtn).performClick();
        TestServers.waitFor("the log sent", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals("日志上报成功", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Logs in on LoginActivity against the stub server. A wrong password must give the password-error
 * toast, and the right one must start MainFrame, reach login state 5 and save the account as the
 * last account. startedNext scans the recorded started activities for the wait.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import rc.letshow.Configure;
import rc.letshow.TestServers;
import rc.letshow.api.WidgetApp;

/** Account login on the login screen: a wrong password is refused with its message, the right one opens the main frame. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginActivityTest {

    @Test
    public void wrongPasswordIsRefusedThenTheRightOneOpensTheMainFrame() throws Exception {
        TestServers.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login click is sent through the API core, which appears asynchronously, so the test
        // waits for it first.
        TestServers.waitFor("the service", () -> WidgetApp.getInstance().getApiCore() != null);

        ((EditText) login.findViewById(R.id.phone)).setText("fan_amy");
        ((EditText) login.findViewById(R.id.password)).setText("654321");
        login.findViewById(R.id.login).performClick();
        TestServers.waitFor("the refusal", () -> ShadowToast.shownToastCount() > 0);
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(login.getString(R.string.login_pwd_error), toast.getText().toString());

        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        // startedNext is polled, and each call consumes the intents it reads, so any activities
        // started before MainFrame are dropped for good.
        TestServers.waitFor("the main frame", () -> startedNext(MainFrame.class));
        // A login state of 5 is also the value RegisterActivityTest waits for after a successful
        // login.
        assertEquals(5, WidgetApp.getInstance().getApiCore().getLoginApi().getLoginState());
        assertEquals("fan_amy", Configure.ins().getLastAccount());
    }

    /** Takes the activities started so far, in order, until one of the class. */
    static boolean startedNext(Class<?> cls) {
        Intent i;
        // Each getNextStartedActivity call removes the intent it returns. For a queue of [X,
        // MainFrame, Y], the loop consumes X and MainFrame, returns true and leaves Y; on false
        // the queue is empty.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents with no component are skipped instead of failing the scan.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }
}

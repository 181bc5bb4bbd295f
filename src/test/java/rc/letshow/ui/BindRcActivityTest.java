/*
 * Runs the whole bind flow in one test: it starts the stub server, signs in with Facebook from
 * Splash, and waits until the main frame opens and the profile has an account. It then opens the
 * bind screen from the settings row, submits an existing account's credentials, checks the server
 * record and the bus for exceptions, and finally confirms the app goes back to Splash with those
 * credentials stored.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.TestServers;
import rc.letshow.api.WidgetApp;
import rc.letshow.manager.UserInfoManager;
import stub.server.StubServer;

/**
 * A Facebook sign-in makes a temporary account; from the settings it binds the Facebook sign-in
 * to an existing account, and the app logs in again with that account.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BindRcActivityTest {
    /** Exceptions the event bus caught in subscribers (it only logs them). */
    public static class Failures {
        final List<Throwable> seen = new ArrayList<Throwable>();

        public void onEvent(SubscriberExceptionEvent e) {
            seen.add(e.throwable);
        }
    }

    @Test
    public void aFacebookAccountBindsToAnExistingAccountAndLogsInWithIt() throws Exception {
        // Must come before Splash is built, because the stored server address is read when the
        // service is created.
        StubServer server = TestServers.start();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        TestServers.waitFor("the service", () -> WidgetApp.getInstance().getApiCore() != null);
        splash.findViewById(R.id.btn_fb).performClick();
        TestServers.waitFor("the main frame", () -> LoginActivityTest.startedNext(MainFrame.class));
        // A non-empty account means the profile of the temporary Facebook account has arrived from
        // the server.
        TestServers.waitFor("the profile", () -> UserInfoManager.getInstance().getMyInfo() != null
                && !UserInfoManager.getInstance().getMyInfo().getAccount().isEmpty());
        String fbToken = AppData.getInstance().getClientData().fbToken;
        // fbCreated on the server record proves the Facebook sign-in created a new account rather
        // than reusing an existing one.
        assertTrue(server.state().byFbToken(fbToken).fbCreated);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View row = settings.findViewById(R.id.bind_rc);
        // The bind row is visible only for this Facebook-created account, so the check comes
        // before the click.
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        // The intent from the click is passed on so that BindRcActivity receives its extras.
        Intent started = shadowOf(settings).getNextStartedActivity();
        BindRcActivity bind = Robolectric.buildActivity(BindRcActivity.class, started).setup().get();
        Failures failures = new Failures();
        // Registering this late collects only exceptions thrown from the bind step onward.
        EventBus.getDefault().register(failures);
        ((EditText) bind.findViewById(R.id.phone)).setText("singer_leo");
        ((EditText) bind.findViewById(R.id.password)).setText("123456");
        bind.findViewById(R.id.btn_bind).performClick();
        TextView tips = (TextView) bind.findViewById(R.id.tv_bind_tips);
        TestServers.waitFor("the bind", () -> tips.getText().toString().equals(bind.getString(R.string.bind_rc_success_goto_login)));
        // After binding, the Facebook token and the singer_leo login resolve to the same server
        // record.
        assertEquals(server.state().findLogin("singer_leo"), server.state().byFbToken(fbToken));
        // Comparing with an empty list puts any caught throwables into the failure message.
        assertEquals(new ArrayList<Throwable>(), failures.seen);

        // After a successful bind the app restarts at Splash and saves the bound account's
        // credentials for the next login.
        TestServers.waitFor("the new start", () -> LoginActivityTest.startedNext(Splash.class));
        assertEquals("singer_leo", Configure.ins().getLastAccount());
        assertEquals("123456", Configure.ins().getLastPassword());
    }
}

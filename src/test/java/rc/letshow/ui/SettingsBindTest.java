/*
 * Signs in as fan_bob and binds a phone, then Facebook, from the settings screen. The test waits
 * until the screen reports the phone as unbound. It opens the bind-phone screen from the
 * started-for-result intent, requests a code, types the code the stub server recorded, and
 * submits. It then hands the OK result back to settings by hand and checks that the phone tip
 * shows the number. Finally it taps the Facebook bind and waits for the bound text. The server
 * account must hold the client's Facebook token, and the button must be disabled.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import rc.letshow.AppData;
import rc.letshow.TestServers;
import stub.server.ServerState;
import stub.server.StubServer;

/** From the settings, an account binds a phone with the texted code, then its Facebook sign-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsBindTest {
    private static final String PHONE = "0922333444";

    @Test
    public void bindsAPhoneWithTheTextedCodeThenFacebook() throws Exception {
        StubServer server = TestServers.start();
        SignIn.as("fan_bob", "123456");
        // The server's account object is held directly, so the later checks read the fields that
        // the bind requests changed on it.
        ServerState.Account bob = server.state().findLogin("fan_bob");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView phoneTip = (TextView) settings.findViewById(R.id.bind_phone_tip);
        // Waiting for the not-bound text makes sure the screen has loaded the bind state before
        // tapping, so a later refresh cannot overwrite the result.
        TestServers.waitFor("the bind state", () -> phoneTip.getText().toString().equals(settings.getString(R.string.not_bind_phone)));

        settings.findViewById(R.id.bind_phone).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // The bind screen is built from the exact intent settings started, so any extras it was
        // given reach it.
        BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class, started.intent).setup().get();
        ((EditText) bind.findViewById(R.id.phone)).setText(PHONE);
        bind.findViewById(R.id.send_captcha).performClick();
        TestServers.waitFor("the texted code", () -> server.state().lastVerifyCode(PHONE) != null);
        ((EditText) bind.findViewById(R.id.captcha)).setText(server.state().lastVerifyCode(PHONE));
        bind.findViewById(R.id.bind).performClick();
        TestServers.waitFor("the bind", bind::isFinishing);
        assertEquals(PHONE, bob.phone);
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        // Robolectric does not return results between these hand-built activities, so the OK
        // result is delivered to settings here with the original intent, as the system would.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals(PHONE, phoneTip.getText().toString());

        settings.findViewById(R.id.bind_facebook).performClick();
        TextView fbTip = (TextView) settings.findViewById(R.id.facebook_tip);
        TestServers.waitFor("the Facebook bind", () -> fbTip.getText().toString().equals(settings.getString(R.string.have_binded)));
        // The token the app's client data holds must be the one the server stored for Bob, which
        // ties the bind to this client.
        assertEquals(AppData.getInstance().getClientData().fbToken, bob.fbToken);
        assertFalse(settings.findViewById(R.id.bind_facebook).isEnabled());
    }
}

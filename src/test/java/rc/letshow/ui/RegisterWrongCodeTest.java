/*
 * Drives the register screen through a sign-up with a mistyped verify code against the stub
 * server. The test asks the server to text a code and reads the code the server recorded. It then
 * enters a code one above it and taps register. It waits for a new toast and checks four things:
 * the toast carries the captcha-error text, the activity stays open, the captcha field stays
 * enabled, and the server made no account for the phone.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import rc.letshow.TestServers;
import rc.letshow.api.WidgetApp;
import stub.server.StubServer;

/** A verify code other than the one sent: the server refuses it and the register screen says why. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RegisterWrongCodeTest {
    private static final String PHONE = "0912345679";

    @Test
    public void aWrongCodeIsRefusedWithItsMessageAndTheScreenStays() throws Exception {
        StubServer server = TestServers.start();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TestServers.waitFor("the service", () -> WidgetApp.getInstance().getApiCore() != null);

        ((EditText) reg.findViewById(R.id.phone)).setText(PHONE);
        reg.findViewById(R.id.send_captcha).performClick();
        TestServers.waitFor("the verify code", () -> server.state().lastVerifyCode(PHONE) != null);
        // Adds one to the recorded code, wraps at a million and pads to six digits, so the result
        // always differs from the sent code and keeps its length: "123456" becomes "123457", and
        // "999999" becomes "000000". This relies on the recorded code being all digits.
        String wrong = String.format("%06d", (Integer.parseInt(server.state().lastVerifyCode(PHONE)) + 1) % 1000000);
        ((EditText) reg.findViewById(R.id.password)).setText("secret1");
        ((EditText) reg.findViewById(R.id.captcha)).setText(wrong);
        // Taking the count before the click lets the wait below notice only a toast that appears
        // after it, not one left over from sending the code.
        int toasts = ShadowToast.shownToastCount();
        reg.findViewById(R.id.register).performClick();
        TestServers.waitFor("the answer", () -> ShadowToast.shownToastCount() > toasts);

        // The toast's text sits in a view with the id message inside the toast's own layout, not
        // in a plain toast text.
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(reg.getString(R.string.captcha_is_error), toast.getText().toString());
        assertFalse(reg.isFinishing());
        assertTrue(reg.findViewById(R.id.captcha).isEnabled());
        // Looking the phone up as a login proves that the refused register never reached account
        // creation on the server.
        assertNull(server.state().findLogin(PHONE));
    }
}

/*
 * Resets a password against the stub server in three steps. First, a screen asks for a code for an
 * unknown number and is destroyed at once, and no toast may follow. Second, a new screen asks for
 * the same number and must show the refusal with code 1019 while its inputs stay usable. Third,
 * Amy's number gets a code, which the test reads from the server state and submits with a new
 * password before waiting for the stored password and the done dialog.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import rc.letshow.TestServers;
import rc.letshow.api.WidgetApp;
import stub.server.StubServer;

/**
 * Password reset with the code the server texts. A code asked for a number no account has is
 * refused and the number can be corrected at once; leaving the screen drops its pending request.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GetPasswordActivityTest {
    /**
     * The number of a stub server account; the reset must change that account's password.
     */
    private static final String AMY_PHONE = "0900000001";

    @Test
    public void aRefusedNumberCanBeCorrectedAndTheTextedCodeResetsThePassword() throws Exception {
        StubServer server = TestServers.start();
        ActivityController<GetPasswordActivity> left = Robolectric.buildActivity(GetPasswordActivity.class).setup();
        // The code request is sent through the app's API core, which appears asynchronously, so
        // the test waits for it before the click.
        TestServers.waitFor("the service", () -> WidgetApp.getInstance().getApiCore() != null);
        ((EditText) left.get().findViewById(R.id.phone)).setText("0955000111");
        left.get().findViewById(R.id.send_captcha).performClick();
        // The screen is destroyed right after the click, before any reply can be handled on the
        // main looper.
        left.pause().stop().destroy();
        // The pause gives the server time to answer, and idling then runs any reply that was
        // queued, so a toast count of zero shows the destroyed screen dropped its request.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount()); // its request went with the screen

        GetPasswordActivity reset = Robolectric.buildActivity(GetPasswordActivity.class).setup().get();
        EditText phone = (EditText) reset.findViewById(R.id.phone);
        phone.setText("0955000111");
        reset.findViewById(R.id.send_captcha).performClick();
        TestServers.waitFor("the refusal", () -> ShadowToast.shownToastCount() > 0);
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        // The message is the invalid-phone string with the server's error code appended in
        // parentheses.
        assertEquals(reset.getString(R.string.phone_invalid) + "(code:1019)", toast.getText().toString());
        // Both the field and the button stay enabled after a refusal, so the number can be
        // corrected without leaving the screen.
        assertTrue(phone.isEnabled());
        assertTrue(reset.findViewById(R.id.send_captcha).isEnabled());

        phone.setText(AMY_PHONE);
        reset.findViewById(R.id.send_captcha).performClick();
        // The texted code is taken from the server state instead of from a message.
        TestServers.waitFor("the texted code", () -> server.state().lastVerifyCode(AMY_PHONE) != null);
        ((EditText) reset.findViewById(R.id.captcha)).setText(server.state().lastVerifyCode(AMY_PHONE));
        ((EditText) reset.findViewById(R.id.password)).setText("newpass1");
        reset.findViewById(R.id.register).performClick();
        TestServers.waitFor("the new password", () -> "newpass1".equals(server.state().byPhone(AMY_PHONE).password));
        // The done dialog is expected as the screen's only fragment.
        TestServers.waitFor("the done dialog", () -> reset.getSupportFragmentManager().getFragments().size() == 1);
    }
}

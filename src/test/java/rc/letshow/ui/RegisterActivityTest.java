/*
 * Registers a new phone account through RegisterActivity. The test asks for a code, reads it from
 * the server state, submits it with a password, and waits for the screen to finish with the
 * success toast and the new uid. It then logs in through the client API with the account and
 * password stored in Configure, checks the token's uid, and waits for the profile's account name.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import rc.letshow.api.WidgetApp;
import rc.letshow.api.services.LoginApi;
import rc.letshow.manager.UserInfoManager;
import stub.server.ServerState;
import stub.server.StubServer;

/**
 * Registering a phone account on the register screen (RegisterController), then logging in with it
 * and reading its profile back (PGetBaseInfo, over HTTPS).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RegisterActivityTest {
    /**
     * A number that no stub server account has yet, so registering creates a new one.
     */
    private static final String PHONE = "0912345678";

    @Test
    public void registeringWithTheTextedCodeMakesAnAccountThatLogsIn() throws Exception {
        StubServer server = TestServers.start();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TestServers.waitFor("the service", () -> WidgetApp.getInstance().getApiCore() != null);

        ((EditText) reg.findViewById(R.id.phone)).setText(PHONE);
        // The send-code button is expected to be enabled once a number is typed.
        assertTrue(reg.findViewById(R.id.send_captcha).isEnabled());
        reg.findViewById(R.id.send_captcha).performClick();
        TestServers.waitFor("the verify code", () -> server.state().lastVerifyCode(PHONE) != null);
        ((EditText) reg.findViewById(R.id.password)).setText("secret1");
        ((EditText) reg.findViewById(R.id.captcha)).setText(server.state().lastVerifyCode(PHONE));
        // The register button is expected to be enabled with the number, password and code all
        // filled.
        assertTrue(reg.findViewById(R.id.register).isEnabled());
        reg.findViewById(R.id.register).performClick();
        TestServers.waitFor("the register screen to close", reg::isFinishing);

        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(reg.getString(R.string.register_success_goto_login), toast.getText().toString());
        ServerState.Account made = server.state().findLogin(PHONE);
        // The app already holds the new account's uid right after registering, before any login.
        assertEquals(made.uid, UserInfoManager.getInstance().getMyUid());

        // The number and password the screen kept log in to that account.
        WidgetApp.getInstance().getClientApi().loginByAccount(Configure.ins().getLastAccount(),
                Configure.ins().getLastPassword());
        LoginApi login = WidgetApp.getInstance().getApiCore().getLoginApi();
        // 5 is the same login state that LoginActivityTest expects after a successful login.
        TestServers.waitFor("the login", () -> login.getLoginState() == 5);
        assertEquals(made.uid, login.getTokenInfo().uid);
        // The signed-in app reads its profile back: the account name the server gave the number.
        TestServers.waitFor("the profile", () -> ("886" + PHONE).equals(UserInfoManager.getInstance().getMyInfo().getAccount()));
    }
}

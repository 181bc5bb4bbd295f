/*
 * Starts the stub server, opens the login screen, waits for the API core, and taps guest login.
 * The test waits until the main frame is started. The login API must then be in state 5 and in
 * guest mode. The server's account for the token's uid must be marked guest, and the progress
 * dialog must not be attached.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.services.LoginApi;
import stub.server.StubServer;

/** Guest login on the login screen: the server makes a guest account for the device and the app opens the main frame with it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VisitorLoginTest {

    @Test
    public void guestLoginMakesAGuestAccountAndOpensTheMainFrame() throws Exception {
        StubServer server = TestServers.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestServers.waitFor("the service", () -> WidgetApp.getInstance().getApiCore() != null);

        login.findViewById(R.id.btn_visitor).performClick();
        TestServers.waitFor("the main frame", () -> LoginActivityTest.startedNext(MainFrame.class));

        LoginApi api = WidgetApp.getInstance().getApiCore().getLoginApi();
        assertEquals(5, api.getLoginState());
        assertTrue(api.isGuestMode());
        // The uid from the client's token is looked up on the server, which links the guest mode
        // the client reports to the account the server created.
        assertTrue(server.state().account(api.getTokenInfo().uid).guest);
        // A still-attached progress dialog would mean the login screen kept its spinner after
        // switching to the main frame.
        assertFalse(login.progressDialog.isAdded());
    }
}

/*
 * Signs in as fan_amy and opens the home screen, then logs the same account in through a raw
 * socket on the stub server's show port. The test waits for the home screen's mini tip to appear
 * and checks that it shows the kick-off message.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import stub.server.StubServer;

/** The same account logging in elsewhere kicks this session off, and the home screen says so (not "connection lost"). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class KickOffTipTest {

    @Test
    public void aLoginElsewhereShowsTheKickOffTip() throws Exception {
        StubServer server = TestServers.start();
        SignIn.as("fan_amy", "123456");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tip = home.findViewById(R.id.miniTip);

        // Try-with-resources keeps the second connection open through the wait, so it closes only
        // after the tip has appeared.
        try (Socket other = new Socket("127.0.0.1", server.showPort())) {
            OutputStream out = other.getOutputStream();
            // The command ends with a newline and uses the same account and password as the
            // signed-in session.
            out.write("login fan_amy 123456\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            TestServers.waitFor("the tip", () -> tip.getVisibility() == View.VISIBLE);
        }
        TextView text = (TextView) tip.findViewById(R.id.mini_tip_text);
        assertEquals(home.getString(R.string.account_kick_off), text.getText().toString());
    }
}

/*
 * Publishes version 1.1 (code 2) on the stub server, signs in as fan_amy, and opens the home
 * screen. It waits for the "update" dialog fragment and checks that its message shows the new
 * version name. The test then taps cancel and checks that the fragment is no longer attached under
 * that tag.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import stub.server.StubServer;

/** The home screen offers the update when the server has a version newer than the installed 1.0 (code 1). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UpdatePromptTest {

    @Test
    public void aNewerVersionIsOfferedAndLaterClosesThePrompt() throws Exception {
        StubServer server = TestServers.start();
        // versionCode 2 is above the installed code 1, which is what the prompt is expected to
        // react to.
        server.state().release(new JSONObject("{\"version\":\"1.1\",\"versionCode\":2,\"minVersion\":1,"
                + "\"title\":\"Version 1.1\",\"desc\":\"Faster rooms.\",\"url\":\"http://update.example/apk/letshow-1.1.apk\"}"));
        SignIn.as("fan_amy", "123456");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServers.waitFor("the prompt", () -> home.getSupportFragmentManager().findFragmentByTag("update") != null);
        DialogFragment prompt = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("update");
        // The message view shows only the version name, not the title or description.
        assertEquals("1.1", ((TextView) prompt.getDialog().findViewById(R.id.dialog_message)).getText().toString());

        prompt.getDialog().findViewById(R.id.btn_cancel).performClick();
        TestServers.waitFor("the prompt closed", () -> true);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("update"));
    }
}

/*
 * Marks fan_bob's server account renamable before sign-in, then expects SettingsActivity to show
 * the account row. Clicking the row starts EditAccountActivity, which sends the new name and
 * finishes. The test then checks the server renamed the existing account and cleared its flag, and
 * that the app stored the new name as its last account.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import rc.letshow.Configure;
import rc.letshow.TestServers;
import stub.server.ServerState;
import stub.server.StubServer;

/** A temporary account (its name not chosen yet) is renamed once from the settings' account row. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EditAccountActivityTest {

    @Test
    public void theAccountRowRenamesATemporaryAccountOnce() throws Exception {
        StubServer server = TestServers.start();
        ServerState.Account bob = server.state().findLogin("fan_bob");
        // The flag is set before signing in, and the test then expects the account row below to be
        // visible.
        bob.renamable = true;
        SignIn.as("fan_bob", "123456");

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View row = settings.findViewById(R.id.bind_username);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class, started).setup().get();

        ((EditText) edit.findViewById(R.id.et_account_input)).setText("bob_renamed");
        edit.findViewById(R.id.btn_done).performClick();
        TestServers.waitFor("the rename", edit::isFinishing);

        // This is an identity check: the rename must change the login of the same account object
        // rather than create another account.
        assertTrue(server.state().findLogin("bob_renamed") == bob);
        // The rename can happen only once, because the server clears the flag after it.
        assertFalse(bob.renamable);
        assertEquals("bob_renamed", Configure.ins().getLastAccount());
    }
}

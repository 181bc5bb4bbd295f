/*
 * Runs the first-run details screen against the stub server: it signs in, types a nick, opens the
 * gender picker as an activity for a result and sends the picker's answer back, then saves and
 * reads the account on the server. The test then checks the stored nick and sex.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import rc.letshow.TestServers;
import stub.server.ServerState;
import stub.server.StubServer;

/** The first-run details screen: nick and gender, the gender picked on GenderSelectActivity. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ComsummateInformationActivityTest {

    @Test
    public void pickingWomanFillsTheGenderAndSaveStoresNickAndGender() throws Exception {
        StubServer server = TestServers.start();
        SignIn.as("fan_bob", "123456");
        ComsummateInformationActivity details = Robolectric.buildActivity(ComsummateInformationActivity.class).setup().get();
        ((EditText) details.findViewById(R.id.nick)).setText("Bobbie");
        details.findViewById(R.id.gender).performClick();
        // The gender field's click starts the picker for a result, and Robolectric only records
        // that intent, so the picker is built from it on the next line.
        ShadowActivity.IntentForResult pick = shadowOf(details).getNextStartedActivityForResult();
        GenderSelectActivity gender = Robolectric.buildActivity(GenderSelectActivity.class, pick.intent).setup().get();
        gender.findViewById(R.id.woman).performClick();
        assertTrue(gender.isFinishing());
        // Separately built activities don't pass results to each other here, so the picker's
        // result code and intent are handed to the details screen by hand; without this the gender
        // field stays empty.
        shadowOf(details).receiveResult(pick.intent, shadowOf(gender).getResultCode(), shadowOf(gender).getResultIntent());

        assertEquals(details.getString(R.string.woman), ((EditText) details.findViewById(R.id.gender)).getText().toString());
        assertTrue(details.findViewById(R.id.save).isEnabled());
        details.findViewById(R.id.save).performClick();
        // The save goes to the server asynchronously, and the screen finishing is the sign that it
        // returned, so the account is read only after this.
        TestServers.waitFor("the save", details::isFinishing);
        ServerState.Account bob = server.state().findLogin("fan_bob");
        assertEquals("Bobbie", bob.nick);
        // Picking woman is expected to reach the server as sex 0.
        assertEquals(0, bob.sex);
    }
}

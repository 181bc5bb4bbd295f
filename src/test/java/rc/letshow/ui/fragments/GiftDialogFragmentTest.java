/*
 * Shows the check-in gift dialog in a bare FragmentActivity and counts dismiss callbacks.
 * Cancelling the dialog must remove the fragment from the manager and fire the listener exactly
 * once.
 */
package rc.letshow.ui.fragments;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;

/** The home's check-in dialog: a close tells the home once, which then shows its next dialog. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GiftDialogFragmentTest {

    @Test
    public void backOnTheCheckInDialogTellsItsListenerOnce() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The fragment is created with a null argument, so the dialog is shown without any gift
        // data.
        GiftDialogFragment checkIn = GiftDialogFragment.createGiftDialogFragment(null);
        // A one-slot array counts the calls, because the lambda can capture only effectively final
        // locals.
        int[] closed = {0};
        checkIn.setOnDismissListener(dialog -> closed[0]++);
        checkIn.show(host.getSupportFragmentManager(), "checkInDialog");
        TestServers.waitFor("the dialog", () -> checkIn.getDialog() != null && checkIn.getDialog().isShowing());

        checkIn.getDialog().cancel();
        TestServers.waitFor("the dialog closed", () -> host.getSupportFragmentManager().findFragmentByTag("checkInDialog") == null);
        // Exactly 1, not just at least 1, shows that cancel and removal do not each report the
        // close.
        assertEquals(1, closed[0]);
    }
}

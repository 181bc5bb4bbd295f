/*
 * Walks the show-card centre for fan_bob, who starts with 800 coins and no card. The test waits
 * for the status load and sees the not-member panel. It opens the buy screen from the centre's
 * started intent and waits for the balance. A refused purchase must leave the balance at 800, and
 * a one-month purchase must lower it to 500 and set RESULT_OK. After the result is passed back,
 * the centre shows the member panel. The same button then claims the daily gift and becomes
 * disabled.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import rc.letshow.TestServers;

/**
 * The show-card centre: the server takes the coins or refuses (Bob has 800; a month costs 300), a
 * member then claims the daily gift once.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShowcardCenterActivityTest {

    @Test
    public void tooFewCoinsAreRefusedThenAMonthIsBoughtAndTheDailyGiftClaimed() throws Exception {
        TestServers.start();
        SignIn.as("fan_bob", "123456");
        ShowcardCenterActivity centre = Robolectric.buildActivity(ShowcardCenterActivity.class).setup().get();
        View loading = centre.findViewById(R.id.loading);
        // The loading view turning GONE is the sign that the centre's status request has answered.
        TestServers.waitFor("the status", () -> loading.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, centre.findViewById(R.id.not_showcard_user).getVisibility());

        centre.findViewById(R.id.buy_showcard).performClick();
        Intent buyIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BuyShowcardActivity buy = Robolectric.buildActivity(BuyShowcardActivity.class, buyIntent).setup().get();
        TextView balance = (TextView) buy.findViewById(R.id.balance);
        TestServers.waitFor("the balance", () -> balance.getText().toString().equals("800"));

        // The test expects the cost3 option to cost more than the 800 coins, so the server refuses
        // it with the not-enough-coin toast.
        buy.findViewById(R.id.cost3).performClick();
        TestServers.waitFor("the refusal", () -> toast(buy, R.string.no_enough_coin));
        assertEquals("800", balance.getText().toString());

        buy.findViewById(R.id.cost1).performClick();
        TestServers.waitFor("the purchase", () -> toast(buy, R.string.have_got_show_card));
        // One month at 300 coins: 800 - 300 = 500.
        assertEquals("500", balance.getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());

        // The buy result is handed to the centre by hand, since Robolectric does not route it
        // between these activities; the intent passed is the one that started the buy screen.
        shadowOf(centre).receiveResult(buyIntent, Activity.RESULT_OK, null);
        TestServers.waitFor("the membership", () -> centre.findViewById(R.id.is_showcard_user).getVisibility() == View.VISIBLE);
        // Once the account is a member, the same button claims the daily gift instead of opening
        // the buy screen.
        centre.findViewById(R.id.buy_showcard).performClick();
        TestServers.waitFor("the gift", () -> toast(centre, R.string.get_daily_gift_successfully));
        assertFalse(centre.findViewById(R.id.buy_showcard).isEnabled());
    }

    /** TipHelper's toasts have their own layout, with the text in R.id.message. */
    private static boolean toast(Activity a, int text) {
        // The latest toast is checked for null first, because before any toast the wait would
        // otherwise throw instead of retrying.
        return ShadowToast.getLatestToast() != null && a.getString(text).equals(
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
    }
}

/*
 * Gives fan_amy a show card valid for thirty days on the stub server and signs in. The test opens
 * her own profile and waits for a changed sign to prove the profile was fetched again. It then
 * opens MyMedalsActivity and expects exactly one Show card medal with its end date.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import stub.server.ServerState;
import stub.server.StubServer;

/** My medals: a show card holder's medal, listed once however often the profile is fetched. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MyMedalsActivityTest {

    @Test
    public void aShowCardHolderSeesItsMedalOnceWithItsEndDate() throws Exception {
        StubServer server = TestServers.start();
        ServerState.Account amy = server.state().findLogin("fan_amy");
        // The long literal keeps the product out of int range trouble: 30 × 86,400,000 is
        // 2,592,000,000 ms, which is above Integer.MAX_VALUE of 2,147,483,647.
        amy.showCardUntil = System.currentTimeMillis() + 30 * 86400000L;
        SignIn.as("fan_amy", "123456");

        // Opening one's own profile fetches it again (here with a sign changed meanwhile).
        amy.sign = "Card holder";
        Intent profile = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("uid", "10101");
        UserInfoActivity card = Robolectric.buildActivity(UserInfoActivity.class, profile).setup().get();
        TextView sign = (TextView) card.findViewById(R.id.tv_sign);
        // The medals screen opens only after this second fetch, and the single row expected below
        // shows the repeated fetch added no duplicate.
        TestServers.waitFor("the profile fetched again", () -> sign.getText().toString().equals("Card holder"));

        MyMedalsActivity medals = Robolectric.buildActivity(MyMedalsActivity.class).setup().get();
        ListView list = (ListView) medals.findViewById(R.id.listView);
        TestServers.waitFor("the medal row", () -> list.getChildCount() > 0);
        assertEquals(1, list.getCount());
        assertEquals("Show card", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // The end time is truncated to whole seconds before formatting, for example 1,234,567 ms
        // becomes 1,234,000 ms. It is then shown as year/month/day in the default time zone.
        String until = new SimpleDateFormat("yyyy/MM/dd").format(new Date(amy.showCardUntil / 1000 * 1000L));
        assertEquals(medals.getString(R.string.show_until) + until,
                ((TextView) list.getChildAt(0).findViewById(R.id.time)).getText().toString());
    }
}

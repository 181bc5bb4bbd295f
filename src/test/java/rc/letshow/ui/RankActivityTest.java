/*
 * Opens RankActivity and waits for the day rich list. The test expects Amy first, with the amount
 * she sent since the day began as summed from the server's gift records. It then switches to the
 * week button and checks the same for the week.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import stub.server.ServerState;
import stub.server.StubServer;

/** The rankings tab: the rich list by day, then by week, as the server counts the gifts sent. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RankActivityTest {

    @Test
    public void dayThenWeekShowWhatEachSenderSpent() throws Exception {
        StubServer server = TestServers.start();
        SignIn.as("fan_amy", "123456");
        RankActivity rank = Robolectric.buildActivity(RankActivity.class).setup().get();
        ListView list = (ListView) rank.findViewById(R.id.rank_list);
        TestServers.waitFor("the rankings", () -> list.getCount() > 0);
        // Amy (10101) sent the most today and this week.
        assertEquals("Amy", text(list.getChildAt(0), R.id.rank_nick));
        // The expected amount is computed from the server's own records, not fixed, so it follows
        // whatever gifts the stub holds.
        assertEquals(String.valueOf(spentSince(server, 10101, "day")), text(list.getChildAt(0), R.id.rank_data));

        rank.findViewById(R.id.week_rank_btn).performClick();
        TestServers.waitFor("the week list", () -> true);
        assertEquals("Amy", text(list.getChildAt(0), R.id.rank_nick));
        assertEquals(String.valueOf(spentSince(server, 10101, "week")), text(list.getChildAt(0), R.id.rank_data));
    }

    private static long spentSince(StubServer server, long uid, String period) {
        long sum = 0;
        // ServerState.since gives the period's start, and only entries from the given sender are
        // added: entries of 100 and 50 from 10101 plus 70 from another sender sum to 150.
        for (ServerState.Sent e : server.state().sentSince(ServerState.since(period))) {
            sum += e.from == uid ? e.value : 0;
        }
        return sum;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

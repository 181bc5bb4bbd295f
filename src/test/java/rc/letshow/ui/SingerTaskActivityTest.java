/*
 * Opens the task list for singer 10001 as fan_amy and waits for its three rows. It checks each
 * row's reward and its progress text against the stub server's record of today's gifts. Progress
 * for a gift counts the units of that gift sent to the singer since the start of the day, capped
 * at the task's target.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import stub.server.ServerState;
import stub.server.StubServer;

/** A singer's tasks (extra singer_id), listed by gift with today's progress towards each target. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SingerTaskActivityTest {

    @Test
    public void miasTasksShowByGiftWithTodaysProgress() throws Exception {
        StubServer server = TestServers.start();
        SignIn.as("fan_amy", "123456");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SingerTaskActivity.class).putExtra("singer_id", 10001);
        SingerTaskActivity tasks = Robolectric.buildActivity(SingerTaskActivity.class, open).setup().get();
        ListView list = (ListView) tasks.findViewById(R.id.lv_task);
        // Three children means the task request has answered and the adapter has laid out every
        // row.
        TestServers.waitFor("the tasks", () -> list.getChildCount() == 3);

        // app.json's tasks, by gift id: gift 1 (target 99, reward 50), 2 (10, 100), 4 (1, 500).
        int[][] byGift = {{1, 99, 50}, {2, 10, 100}, {4, 1, 500}};
        // Rows are expected in the same order as byGift, ascending by gift id.
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(String.valueOf(byGift[i][2]), ((TextView) row.findViewById(R.id.tv_reward)).getText().toString());
            int sent = 0;
            for (ServerState.Sent e : server.state().sentSince(ServerState.since("day"))) {
                // Only gifts to singer 10001 of this row's gift id count, each adding its unit
                // count.
                sent += e.to == 10001 && e.gift == byGift[i][0] ? e.num : 0;
            }
            // The shown progress is capped at the target: with 120 of gift 1 sent today, the row
            // reads "99/99", not "120/99".
            assertEquals(Math.min(sent, byGift[i][1]) + "/" + byGift[i][1],
                    ((TextView) row.findViewById(R.id.tv_progress)).getText().toString());
        }
    }
}

/*
 * Exercises two of the room's own views without any server: the sprite runner manager, which must
 * play queued gift animations one at a time, and SimpleGridView, which must rebuild its cells when
 * its adapter's count changes or the adapter is removed. Each test builds its view directly on the
 * Robolectric application context.
 */
package rc.letshow.ui.liveroom;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import rc.letshow.AnimationHelper.SpiritRunnerManager;
import rc.letshow.AnimationHelper.SpiritView;
import rc.letshow.ui.liveroom.mount.SimpleGridView;

/** The room's own views: the gift animation queue and the mount grid. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveRoomViewsTest {

    /** Two gift animations pushed at once play one after the other, not together. */
    @Test
    public void aSecondGiftAnimationWaitsForTheFirst() {
        SpiritRunnerManager runners = new SpiritRunnerManager();
        runners.attachSpiritView(new SpiritView(RuntimeEnvironment.getApplication()));
        List<String> begun = new ArrayList<>();
        runners.pushRunner(runner("first", begun));
        runners.pushRunner(runner("second", begun));
        // Each runner records its name when onInitSpiritView is called, so a list holding only
        // "first" shows the second is still queued behind it.
        assertEquals(Arrays.asList("first"), begun);
        runners.stop();
    }

    /** The mount grid follows its adapter: a shorter list drops the extra cells, no adapter empties it. */
    @Test
    public void theMountGridFollowsItsAdapter() {
        SimpleGridView grid = new SimpleGridView(RuntimeEnvironment.getApplication());
        // The count lives in a one-element array so the anonymous adapter can read a value the
        // test changes later.
        int[] count = {3};
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return count[0];
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A cell the grid passes back is reused, so only new positions get a fresh
                // TextView.
                return convertView != null ? convertView : new TextView(parent.getContext());
            }
        };
        grid.setAdapter(adapter);
        count[0] = 2;
        adapter.notifyDataSetChanged();
        assertEquals(2, grid.getChildCount());
        // After the shrink the second cell is the last one, and it carries no right margin.
        assertEquals(0, ((LinearLayout.LayoutParams) grid.getChildAt(1).getLayoutParams()).rightMargin);

        grid.setAdapter(null);
        assertEquals(0, grid.getChildCount());
    }

    /**
     * Builds a runner that adds its name to begun when initialised and returns true from
     * onInitSpiritView; its finish callback does nothing.
     */
    private static SpiritRunnerManager.SpiritRunner runner(String name, List<String> begun) {
        return new SpiritRunnerManager.SpiritRunner() {
            @Override
            public boolean onInitSpiritView(SpiritRunnerManager runnerMgr, SpiritView spiritView) {
                begun.add(name);
                return true;
            }

            @Override
            public void onSpiritAnimationFinished() {
            }
        };
    }
}

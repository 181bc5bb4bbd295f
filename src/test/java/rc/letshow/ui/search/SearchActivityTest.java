/*
 * Runs the search screen against the test servers. After a login as a fan, it searches a word that
 * matches one singer and then a word that matches none, waiting each time for the loading view to
 * hide. The first search must show the list with one result row below its header, and the second
 * must show the empty page with the list gone.
 */
package rc.letshow.ui.search;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import rc.letshow.AppApplication;
import rc.letshow.TestServers;
import rc.letshow.api.WidgetApp;
import rc.letshow.ui.R;

/** The search screen (SearchWordsGetter): the singers whose names hold the word, or the empty page. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchActivityTest {

    @Test
    public void aWordListsTheSingerItNamesAndAWordNamingNoneShowsTheEmptyPage() throws Exception {
        TestServers.start();
        TestServers.waitFor("the service", () -> WidgetApp.getInstance().getApiCore() != null);
        WidgetApp.getInstance().getClientApi().loginByAccount("fan_amy", "123456");
        // Waits for the application's login flag before the search screen is opened.
        TestServers.waitFor("the login", () -> AppApplication.getContext().isLogined());

        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = (EditText) screen.findViewById(R.id.search_content_et);
        View loading = screen.findViewById(R.id.search_loading);
        ListView results = (ListView) screen.findViewById(R.id.search_listview);

        input.setText("yuk");
        screen.findViewById(R.id.search_go_btn).performClick();
        // The loading view going to GONE marks the end of a search, whichever way it turns out.
        TestServers.waitFor("the results", () -> loading.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, results.getVisibility());
        // The adapter count includes header views, so the header count is subtracted; for example,
        // two entries with one header leave one result.
        assertEquals(1, results.getAdapter().getCount() - results.getHeaderViewsCount());
        // The row is laid out under the header, where the user sees it.
        assertEquals(2, results.getChildCount());
        assertEquals("Yuki", ((TextView) results.getChildAt(1).findViewById(R.id.search_singer_name)).getText().toString());

        input.setText("nobody");
        screen.findViewById(R.id.search_go_btn).performClick();
        TestServers.waitFor("the results", () -> loading.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_id_empty).getVisibility());
        assertEquals(View.GONE, results.getVisibility());
    }
}

/*
 * Walks the friend search flow. First two refused searches: empty input and Amy's own account.
 * Then a search for Bob's account, whose result row starts the validate screen. The message typed
 * there is checked inside the request line that reaches Bob's socket.
 */
package rc.letshow.ui.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import rc.letshow.ui.R;
import stub.server.StubServer;

/** Amy searches Bob by his account and sends him a friend request with her message. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchFriendsActivityTest {

    @Test
    public void bobFoundByAccountGetsAmysRequestWithHerMessage() throws Exception {
        StubServer server = TestServers.start();
        ImUsers.signIn("fan_amy", "123456");
        ImUsers.Line bob = new ImUsers.Line(server, "fan_bob", "123456", 10102);

        SearchFriendsActivity search = Robolectric.buildActivity(SearchFriendsActivity.class).setup().get();
        EditText input = (EditText) search.findViewById(R.id.im_search_friends_et);
        ListView results = (ListView) search.findViewById(R.id.im_search_results);
        // Nothing typed, or her own account: a tip, and the input stays.
        search.findViewById(R.id.actionbar_right).performClick();
        // Empty input only raises a toast. toastText also reads toasts that use their own layout.
        assertEquals(search.getString(R.string.search_empty), ImUsers.toastText());
        input.setText("fan_amy");
        search.findViewById(R.id.actionbar_right).performClick();
        // Searching for one's own account is refused with its own tip.
        assertEquals(search.getString(R.string.search_forbid_me), ImUsers.toastText());
        // After a refusal the search input part stays on screen.
        assertEquals(View.VISIBLE, search.findViewById(R.id.im_search_part).getVisibility());

        input.setText("fan_bob");
        search.findViewById(R.id.actionbar_right).performClick();
        // Waits for the results list to become visible and hold one row.
        TestServers.waitFor("the results", () -> results.getVisibility() == View.VISIBLE && results.getChildCount() == 1);
        View row = results.getChildAt(0);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.im_shfriend_item_name)).getText().toString());
        // The accept button on the row starts the validate activity. Robolectric only records the
        // intent, so it is built by hand from that intent.
        row.findViewById(R.id.im_shfriend_item_accept).performClick();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ValidateActivity validate = Robolectric.buildActivity(ValidateActivity.class, next).setup().get();
        // The validate screen shows the nick it was handed, Bob.
        assertEquals("Bob", ((TextView) validate.findViewById(R.id.im_validate_nick)).getText().toString());
        ((EditText) validate.findViewById(R.id.im_validate_et)).setText("Hi Bob, it's Amy");
        validate.findViewById(R.id.im_validate_send).performClick();
        // Sending finishes the validate screen at once, before Bob's line is checked.
        assertTrue(validate.isFinishing());
        String request = bob.expect("onFriendRequest 10101 ");
        // The request carries Amy's nick and her message in tagged fields. Passing the line as the
        // assertion message shows it in full if the check fails.
        assertTrue(request, request.contains("<nick>Amy</nick>") && request.contains("<extra>Hi Bob, it's Amy</extra>"));
    }
}

/*
 * Puts a birthday on fan_amy's server account, signs in, and follows the me tab's edit button. The
 * card screen must finish at once and start the editor. The test changes the nick through its
 * input, then picks the third area from the list. The server and the me tab's header must show the
 * new nick. A fresh editor must show the new nick and area. Its birthday picker must open on the
 * stored date.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import rc.letshow.TestServers;
import stub.server.ServerState;
import stub.server.StubServer;

/**
 * Editing one's nick and area from the me tab's edit button; the birthday picker opens on the
 * stored birthday.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UserInfoEditActivityTest {

    @Test
    public void aNewNickAndAreaShowOnReopeningAndInTheMenuHeader() throws Exception {
        StubServer server = TestServers.start();
        // Setting the birthday before signing in lets the loaded profile carry it to the editor.
        server.state().findLogin("fan_amy").birthday = "19900131";
        SignIn.as("fan_amy", "123456");
        ControlCentreActivity me = Robolectric.buildActivity(ControlCentreActivity.class).setup().get();
        me.findViewById(R.id.edit).performClick();
        Intent profile = shadowOf(me).getNextStartedActivity();
        UserInfoActivity card = Robolectric.buildActivity(UserInfoActivity.class, profile).setup().get();
        assertTrue(card.isFinishing()); // "edit" goes straight to the editor
        Intent edit = shadowOf(card).getNextStartedActivity();
        UserInfoEditActivity editor = Robolectric.buildActivity(UserInfoEditActivity.class, edit).setup().get();

        editor.findViewById(R.id.ll_user_nick).performClick();
        // Idling the main looper lets the nick input view appear before the text is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) editor.findViewById(R.id.et_nick_input)).setText("Amy Star");
        editor.findViewById(R.id.btn_done).performClick();
        // The location row reappearing shows that the editor has left the nick input and gone back
        // to its list after saving.
        TestServers.waitFor("the nick saved", () -> editor.findViewById(R.id.ll_user_location) != null);

        editor.findViewById(R.id.ll_user_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView areas = (ListView) editor.findViewById(android.R.id.list);
        // More than two rows are needed because the third row, at position 2, is the one picked.
        TestServers.waitFor("the areas", () -> areas.getChildCount() > 2);
        // The area name is read from the row before the click, so the later check compares it with
        // whatever name the server list holds.
        String area = ((TextView) areas.getChildAt(2).findViewById(R.id.tv_area_name)).getText().toString();
        areas.performItemClick(areas.getChildAt(2), 2, areas.getItemIdAtPosition(2));
        editor.findViewById(R.id.btn_done).performClick();
        TestServers.waitFor("the area saved", () -> editor.findViewById(R.id.ll_user_nick) != null);
        // No "loading_icon" fragment may remain once both saves have finished.
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("loading_icon"));

        ServerState.Account amy = server.state().findLogin("fan_amy");
        assertEquals("Amy Star", amy.nick);
        assertEquals("Amy Star", ((TextView) me.findViewById(R.id.tv_nick)).getText().toString());
        // A new editor built without extras has to load the profile again, so it shows what was
        // saved, not the old views.
        UserInfoEditActivity again = Robolectric.buildActivity(UserInfoEditActivity.class).setup().get();
        TextView location = (TextView) again.findViewById(R.id.tv_location);
        TestServers.waitFor("the area shown", () -> location.getText().length() > 0);
        assertEquals(area, location.getText().toString());
        assertEquals("Amy Star", ((TextView) again.findViewById(R.id.tv_nick)).getText().toString());

        // The birthday picker opens on the birthday the profile holds.
        again.findViewById(R.id.ll_user_bd).performClick();
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // DatePicker months count from zero, so the stored "19900131" shows as year 1990, month 0
        // for January, day 31.
        assertEquals("1990-0-31", picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth());
    }
}

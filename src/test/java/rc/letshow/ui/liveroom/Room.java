package rc.letshow.ui.liveroom;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import rc.letshow.TestServers;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.services.LoginApi;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.MainActivity;
import rc.letshow.ui.MainFrame;
import rc.letshow.ui.R;
import stub.server.StubServer;

/** Set-up for the room tests: signs in, opens home and taps a recommended singer, as a user does. */
final class Room {
    static MainActivity home;

    private Room() {
    }

    /** Signs in and taps the singer at that place in the recommended grid; the room it opens. */
    static LiveRoomActivity enter(String account, String password, int singer) throws Exception {
        signIn(account, password);
        MainFrame frame = Robolectric.buildActivity(MainFrame.class).setup().get();
        home = (MainActivity) frame.getCurrentActivity();
        GridView grid = (GridView) home.findViewById(R.id.singer_gridView);
        TestServers.waitFor("the singers", () -> grid.getChildCount() > singer);
        grid.getChildAt(singer).performClick();
        LiveRoomActivity room = Robolectric.buildActivity(LiveRoomActivity.class, started(LiveRoomActivity.class)).setup().get();
        // The show plugin starts 800 ms after the join; its first answer is the user's packet and coins.
        TestServers.waitFor("the show plugin", () -> WidgetApp.getInstance().getShowPlugin().getShowData().singer.charm > 0);
        return room;
    }

    /** Logs the app in through its client API and waits for the profile. */
    static void signIn(String account, String password) throws Exception {
        TestServers.waitFor("the service", () -> WidgetApp.getInstance().getApiCore() != null);
        WidgetApp.getInstance().getClientApi().loginByAccount(account, password);
        LoginApi login = WidgetApp.getInstance().getApiCore().getLoginApi();
        TestServers.waitFor("the login", () -> login.getLoginState() == 5);
        TestServers.waitFor("the profile", () -> UserInfoManager.getInstance().getMyInfo() != null
                && !UserInfoManager.getInstance().getMyInfo().getAccount().isEmpty());
    }

    /** The next started activity of that class (others started meanwhile are passed over). */
    static Intent started(Class<?> cls) throws Exception {
        Intent[] next = new Intent[1];
        TestServers.waitFor(cls.getSimpleName(), () -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                next[0] = i;
            }
            return next[0] != null;
        });
        return next[0];
    }

    /** The texts of the shown TextViews with that id under a view, in order. */
    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<String>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        if (v.getId() == id && v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    /** The first shown view under root with that id whose text is the given one, or null. */
    static View withText(View root, int id, String text) {
        if (root.getId() == id && root instanceof TextView && ((TextView) root).getText().toString().equals(text)
                && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), id, text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The ancestor of v whose parent is of that class: the row or cell v sits in. */
    static View cellOf(View v, Class<?> parent) {
        while (!parent.isInstance(v.getParent())) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** A second user typing the show protocol's lines, as a person does with nc. */
    static final class Peer {
        private final Socket socket;
        private final Writer out;
        final List<String> heard = new ArrayList<String>();

        Peer(StubServer server) throws Exception {
            socket = new Socket("127.0.0.1", server.showPort());
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            Thread reader = new Thread(() -> {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = in.readLine()) != null) {
                        synchronized (heard) {
                            heard.add(line);
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void says(String line) throws Exception {
            out.write(line + "\n");
            out.flush();
        }

        boolean hasHeard(String line) {
            synchronized (heard) {
                return heard.contains(line);
            }
        }
    }
}

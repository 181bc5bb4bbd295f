package rc.letshow.ui.im;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.shadows.ShadowToast;

import rc.letshow.TestServers;
import rc.letshow.api.WidgetApp;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.im.utils.IMMsgManager;
import stub.server.StubServer;

/** The two users of the IM tests: the app's, and a second one typing the show server's lines as through nc. */
final class ImUsers {
    private ImUsers() {
    }

    /** Logs the app in through its client API and waits until the IM server sent the contact list. */
    static void signIn(String account, String password) throws Exception {
        TestServers.waitFor("the service", () -> WidgetApp.getInstance().getApiCore() != null);
        WidgetApp.getInstance().getClientApi().loginByAccount(account, password);
        TestServers.waitFor("the contact list", () -> IMMsgManager.getInstance().isNeedLoad());
        TestServers.waitFor("the profile", () -> UserInfoManager.getInstance().getMyInfo() != null);
    }

    /** The text of the last toast, also when it has its own layout. */
    static String toastText() {
        String text = ShadowToast.getTextOfLatestToast();
        return text != null ? text : firstText(ShadowToast.getLatestToast().getView());
    }

    private static String firstText(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = firstText(((ViewGroup) v).getChildAt(i));
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** A second user on the show protocol, one text line a message. */
    static final class Line {
        private final Writer out;
        private final BlockingQueue<String> in = new LinkedBlockingQueue<String>();

        Line(StubServer server, String account, String password, long uid) throws Exception {
            Socket socket = new Socket("127.0.0.1", server.showPort());
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Thread t = new Thread(() -> {
                try {
                    for (String l; (l = reader.readLine()) != null; ) {
                        in.add(l);
                    }
                } catch (Exception ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
            say("login " + account + " " + password);
            expect("onLogin 200");
            say("im login " + uid);
            expect("onContected");
        }

        void say(String line) throws Exception {
            out.write(line + "\n");
            out.flush();
        }

        /** The next line that starts with prefix (earlier ones are skipped); the app's looper runs meanwhile. */
        String expect(String prefix) throws Exception {
            String[] got = new String[1];
            TestServers.waitFor(prefix, () -> {
                for (String l; (l = in.poll()) != null; ) {
                    if (l.startsWith(prefix)) {
                        got[0] = l;
                        return true;
                    }
                }
                return false;
            });
            return got[0];
        }
    }
}

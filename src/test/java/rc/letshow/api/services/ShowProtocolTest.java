package rc.letshow.api.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rc.letshow.AppData;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.ChatInfo;
import rc.letshow.protocol.RCNative;
import rc.letshow.ui.im.utils.ChatMsgHelper;
import rc.letshow.ui.im.utils.IMMsgManager;
import stub.server.StubServer;

/**
 * The show protocol end to end: the app's own LoginApiImpl, RoomApiImpl and ImApiImpl as
 * RCShowService joins them, the native library stand-in, and the stand-in server in-process. A
 * second user (Bob) is a raw socket speaking the line protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowProtocolTest {
    private static final long AMY = 10101;
    private static final long BOB = 10102;

    private StubServer server;
    private File dataDir;
    private Socket bob;
    private Writer bobOut;
    private final BlockingQueue<String> bobIn = new LinkedBlockingQueue<String>();
    private final Events events = new Events();

    /** Collects what the app posts on the bus. */
    public static class Events {
        final List<Object> seen = new ArrayList<Object>();

        public void onEvent(ClientEvent e) {
            synchronized (seen) {
                seen.add(e);
            }
        }

        public void onEvent(EventData e) {
            synchronized (seen) {
                seen.add(e);
            }
        }

        Object find(Class<?> cls, int type) {
            synchronized (seen) {
                for (Object o : seen) {
                    if (cls.isInstance(o) && type == (o instanceof ClientEvent ? ((ClientEvent) o).type : ((EventData) o).type)) {
                        return o;
                    }
                }
            }
            return null;
        }
    }

    @Before
    public void startServer() throws Exception {
        dataDir = Files.createTempDirectory("show-protocol-test").toFile();
        System.setProperty("stub.server.showPort", "0");
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("stub.server.rtmpPort", String.valueOf(free.getLocalPort()));
        }
        server = StubServer.start(new File("stubs/server/data"), dataDir, null, 0, 0);
        EventBus.getDefault().register(events);
    }

    @After
    public void stopServer() throws Exception {
        EventBus.getDefault().unregister(events);
        if (bob != null) {
            bob.close();
        }
        server.stop();
        for (File f : dataDir.listFiles()) {
            f.delete();
        }
        dataDir.delete();
    }

    @Test
    public void loginJoinChatAndPrivateMessage() throws Exception {
        waitFor("the service to connect", () -> WidgetApp.getInstance().getApiCore() != null);
        ApiCore core = WidgetApp.getInstance().getApiCore();
        LoginApi login = core.getLoginApi();
        IClientApi client = WidgetApp.getInstance().getClientApi();
        // The stored last LBS address is read when the service is made, before this test can set
        // it; the address goes to the library directly instead.
        RCNative.setLbsAddress("127.0.0.1:" + server.showPort());

        // A wrong password and an unknown account fail with 403 and 404.
        client.loginByAccount("fan_amy", "wrong");
        waitFor("the failed login", () -> events.find(EventData.class, 1001) != null);
        assertEquals(4, login.getLoginState());
        assertEquals(403, ((EventData) events.find(EventData.class, 1001)).data);
        synchronized (events.seen) {
            events.seen.clear();
        }
        client.loginByAccount("nobody", "123456");
        waitFor("the second failed login", () -> events.find(EventData.class, 1001) != null);
        assertEquals(404, ((EventData) events.find(EventData.class, 1001)).data);

        // The right one logs in; the token is one the HTTP side accepts.
        client.loginByAccount("fan_amy", "123456");
        waitFor("the login", () -> events.find(ClientEvent.class, 1000) != null);
        assertEquals(5, login.getLoginState());
        TokenInfo token = login.getTokenInfo();
        assertEquals(AMY, token.uid);
        assertEquals(AMY, AppData.getInstance().getClientData().tokenInfo.uid);
        assertNotNull(server.state().byToken(AMY, token.token));
        ImApiImpl im = (ImApiImpl) core.getImApi();
        waitFor("the IM login", im::isLogined);

        // Bob, by hand.
        bob = new Socket("127.0.0.1", server.showPort());
        bobOut = new OutputStreamWriter(bob.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(bob.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    bobIn.add(line);
                }
            } catch (Exception e) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        bobSays("login fan_bob 123456");
        bobHears("onLogin 200");
        bobSays("im login " + BOB);
        bobHears("onContected");

        // Amy enters Mia's room, as MainActivityController.joinChannel does.
        ChannelDataInfo room = AppData.getInstance().getCannData();
        SingerSummary mia = new SingerSummary();
        mia.uid = 10001;
        mia.sid = 20001;
        mia.cid = 20001;
        room.singerSummary = mia;
        client.PJoinChannel(mia.sid, mia.cid);
        waitFor("the join", () -> room.state == 3 && room.getUser(AMY) != null);
        assertTrue(!room.bManager);

        // Bob comes in and talks; his line reaches Amy with his nick (and any characters).
        bobSays("join 20001 20001");
        bobHears("onJoinRoom 200");
        waitFor("Bob in the user list", () -> room.getUser(BOB) != null);
        bobSays("text hello from bob \u4f60\u597d \ud83d\ude00");
        waitFor("Bob's chat line", () -> events.find(ClientEvent.class, 1002) != null);
        ChatInfo chat = (ChatInfo) ((ClientEvent) events.find(ClientEvent.class, 1002)).data;
        assertEquals(BOB, chat.userId);
        assertEquals("hello from bob \u4f60\u597d \ud83d\ude00", chat.text);
        assertEquals("Bob", chat.nick);
        client.PSendText("hi bob");
        bobHears("onTextChat " + AMY + " hi bob");

        // Private messages both ways; a line break travels as \n.
        bobSays("im msg " + AMY + " 1 hi amy\\nsee you");
        bobHears("onTextMessageSent 1");
        // IMMsgManager delivers to the ChatMsgHelper it was made with. Here one JVM makes an
        // Application per test class, and createInstance keeps the first IMMsgManager but makes a
        // new ChatMsgHelper, so the helper is read from the manager.
        Field helperField = IMMsgManager.class.getDeclaredField("msgHelper");
        helperField.setAccessible(true);
        ChatMsgHelper helper = (ChatMsgHelper) helperField.get(IMMsgManager.getInstance());
        waitFor("Bob's private message", () -> {
            for (rc.letshow.ui.im.model.ChatInfo m : new ArrayList<>(helper.getChatListByUid((int) BOB))) {
                if ("hi amy\nsee you".equals(m.content)) {
                    return true;
                }
            }
            return false;
        });
        im.sendTextMessage(BOB, 77, "hello bob\nbye");
        bobHears("onTextMessage " + AMY + " hello bob\\nbye");
    }

    private void bobSays(String line) throws Exception {
        bobOut.write(line + "\n");
        bobOut.flush();
    }

    /** Waits for the line, skipping the others. */
    private void bobHears(String expected) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String line = bobIn.poll(50, TimeUnit.MILLISECONDS);
            if (expected.equals(line)) {
                return;
            }
        }
        fail("Bob never heard: " + expected);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}

/*
 * Shows that IM data survives an account switch by being read back from the device. Amy befriends
 * Bob and receives his message, and the test waits for pending chat tasks to finish. It then logs
 * out, logs Mia in, checks that the in-memory chats are gone, and logs Amy back in. Her friends
 * list, conversation list, and chat messages are then checked against what was stored before.
 */
package rc.letshow.ui.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.services.LoginApi;
import rc.letshow.common.task.TaskManager;
import rc.letshow.ui.R;
import rc.letshow.ui.im.utils.ChatMsgHelper;
import rc.letshow.ui.im.utils.IMMsgManager;
import stub.server.StubServer;

/**
 * The chat is kept on the device: after Amy logs out, another account logs in (which drops the
 * chats the app holds) and Amy logs in again, her friends, the conversation and its messages come
 * back, read from the app's files.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChatHistoryTest {

    @Test
    public void amysChatWithBobComesBackFromTheDevice() throws Exception {
        StubServer server = TestServers.start();
        ImUsers.signIn("fan_amy", "123456");
        ImUsers.Line bob = new ImUsers.Line(server, "fan_bob", "123456", 10102);
        bob.say("im add 10101 hi");
        TestServers.waitFor("Bob's request", () -> IMMsgManager.getInstance().getFriendReqList() != null);
        IMMsgManager.getInstance().replyRequest(10102, true);
        // Accepting the friendship adds one line to Bob's chat list, and his message below makes
        // it two.
        TestServers.waitFor("the friendship's line", () -> ChatMsgHelper.getInstance().getChatListByUid(10102).size() == 1);
        // Bob's profile reply, asked for when he became a friend, lands before the accounts switch.
        TestServers.waitFor("Bob's nick", () -> "Bob".equals(IMMsgManager.getInstance().getUserInfoByUid(10102).getNick()));
        bob.say("im msg 10101 1 See you tomorrow");
        TestServers.waitFor("the message", () -> ChatMsgHelper.getInstance().getChatListByUid(10102).size() == 2);

        // Waits until tasks 4062 and 4064 are no longer in TaskManager before logging out, so the
        // chat is saved before the accounts switch.
        TestServers.waitFor("the chat saved", () -> TaskManager.getInstance().findTask(4062) == null
                && TaskManager.getInstance().findTask(4064) == null);
        // The LoginApi is fetched once and polled for both later logins.
        LoginApi login = WidgetApp.getInstance().getApiCore().getLoginApi();
        WidgetApp.getInstance().getClientApi().logout();
        WidgetApp.getInstance().getClientApi().loginByAccount("singer_mia", "123456");
        // Mia's login leaves none of Amy's chats in the app.
        TestServers.waitFor("Mia", () -> login.getLoginState() == 5 && login.getTokenInfo().uid == 10001
                && ChatMsgHelper.getInstance().getHisRecordList().isEmpty()
                && ChatMsgHelper.getInstance().getChatListByUid(10102).isEmpty());
        WidgetApp.getInstance().getClientApi().logout();
        WidgetApp.getInstance().getClientApi().loginByAccount("fan_amy", "123456");
        // Amy's own uid, 10101, marks her login as done this time.
        TestServers.waitFor("Amy", () -> login.getLoginState() == 5 && login.getTokenInfo().uid == 10101);

        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        ListView list = (ListView) friends.findViewById(R.id.im_fri_fragment);
        // The row at index 0 is not a friend row, so two children means Bob's row is back.
        TestServers.waitFor("Bob in the list", () -> list.getChildCount() == 2);
        // One row for him, though opening the list asked for the contacts twice.
        assertEquals(1, list.getCount() - list.getHeaderViewsCount());
        friends.findViewById(R.id.im_tab_chat).performClick();
        ListView chats = (ListView) friends.findViewById(R.id.im_chat_fragment);
        TestServers.waitFor("the conversation", () -> chats.getChildCount() == 1);
        assertEquals("See you tomorrow", ((TextView) chats.getChildAt(0).findViewById(R.id.im_chat_item_content)).getText().toString());

        // Unlike the friends list, the chat list has its row at position 0.
        chats.performItemClick(chats.getChildAt(0), 0, 0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next).setup().get();
        ListView messages = (ListView) chat.findViewById(R.id.im_chat_listview);
        // Two rows, the friendship line and Bob's message, both loaded from storage.
        TestServers.waitFor("the stored messages", () -> messages.getChildCount() == 2);
        // The title uses Bob's nick, which is why the nick had to arrive before the accounts
        // switched.
        assertEquals("Bob", chat.getCustomActionBarTitleView().getText().toString());
        assertEquals("See you tomorrow", ((TextView) messages.getChildAt(1).findViewById(R.id.im_chat_item_msg)).getText().toString());
    }
}

/*
 * Feeds a ListView of public chat messages from bus events and manages an optional
 * SpiritRunnerManager shared with the list adapter. init must run first: it registers with the bus
 * and creates the adapter that every other method uses. Text, gift and flower events become
 * PublicChannelData entries of kinds 1, 2 and 4. Entering a chat detaches the adapter; exiting
 * reattaches it and jumps to the newest item. gc unregisters and clears both the adapter and the
 * manager.
 */
package rc.letshow.ui.liveroom;

import android.content.Context;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ListView;

import rc.letshow.AnimationHelper.SpiritRunnerManager;
import rc.letshow.AnimationHelper.SpiritView;
import rc.letshow.LifeCycle;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.controller.BaseController;
import rc.letshow.ui.adapter.GroupChatListAdapter;
import rc.letshow.ui.model.PublicChannelData;

public class GroupChatTextController extends BaseController {
    public static final String TAG = "GroupChatTextController";
    /**
     * Created on the first setSpiritView and handed to the adapter; later calls only attach more
     * views to it.
     */
    private SpiritRunnerManager _spiritRunnerManager;
    private GroupChatListAdapter _ChatListAdapter;
    private ListView _mgListView;

    public GroupChatTextController() {
        LifeCycle.Track(TAG, this);
    }

    /**
     * Must precede setSpiritView and any ShowEvent, since both use the adapter without a null
     * check.
     */
    public void init(Context context, ListView chatListView) {
        bus.register(this);
        _ChatListAdapter = new GroupChatListAdapter(context);
        chatListView.setAdapter(_ChatListAdapter);
        _mgListView = chatListView;
    }

    public void setSpiritView(SpiritView spiritView) {

        if (null == _spiritRunnerManager) {
            _spiritRunnerManager = new SpiritRunnerManager();
            _ChatListAdapter.setSpiritRunnerManager(_spiritRunnerManager);
        }
        _spiritRunnerManager.attachSpiritView(spiritView);
    }

    /**
     * Stops event delivery first, then empties the adapter and the manager, skipping whichever was
     * never created.
     */
    public void gc() {
        LifeCycle.UnTrack(this);
        bus.unregister(this);
        if (_ChatListAdapter != null) {
            _ChatListAdapter.clear();
        }
        if (_spiritRunnerManager != null) {
            _spiritRunnerManager.clear();
        }
    }

    public BaseAdapter getChatAdapter() {
        return _ChatListAdapter;
    }

    public void onEventMainThread(ClientEvent event) {
        // ClientEvents arriving before init are dropped.
        if (null == _ChatListAdapter) {
            return;
        }
        if (ClientEvent.B_TEXT_CHART == event.type) {
            Log.d(TAG, "chat text: " + event.data.toString());
            PublicChannelData channelData = new PublicChannelData(1, event.data);
            _ChatListAdapter.addMessage(channelData);
        } else if (ClientEvent.B_ENTER_CHAT == event.type) {
            // Detaching the adapter empties the list while another chat is open.
            _mgListView.setAdapter(null);

            event.chatChanged();
        } else if (ClientEvent.B_EXIT_CHAT == event.type) {
            _mgListView.setAdapter(_ChatListAdapter);
            // Jumps to the newest message. It is skipped when the adapter is empty, where count
            // minus one would be -1.
            if (_ChatListAdapter.getCount() > 0)
                _mgListView.setSelection(_ChatListAdapter.getCount() - 1);

        } else if (ClientEvent.B_EXIT_GIFT_CHAT == event.type) {
            _mgListView.setAdapter(_ChatListAdapter);
            if (_ChatListAdapter.getCount() > 0)
                _mgListView.setSelection(_ChatListAdapter.getCount() - 1);

            // After restoring the list, announces the exit on the bus as an EventData of type
            // 2059.
            EventData eventData = new EventData();
            eventData.type = 2059;
            bus.post(eventData);
        }
    }

    public void onEventMainThread(ShowEvent event) {
        // Unlike the ClientEvent handler, this one has no null check, so a ShowEvent arriving
        // before init would fail here.
        if (ShowEvent.B_SEND_GIFT == event.type) {
            PublicChannelData channelData = new PublicChannelData(2, event.data);
            _ChatListAdapter.addMessage(channelData);
        }
        else if (ShowEvent.B_SEND_FLOWER == event.type) {
            PublicChannelData channelData = new PublicChannelData(4, event.data);
            _ChatListAdapter.addMessage(channelData);
        }
    }
}

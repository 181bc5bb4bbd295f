/*
 * Shows one mount entrance banner at a time, with avatar, nickname and effect image, and queues
 * any entrances that arrive while a banner is up. Each banner posts a DISMISS message 4000 ms
 * later on a main-looper handler; DISMISS hides the banner and, if the queue is not empty, posts
 * SHOW 500 ms later, which shows the head of the queue. mUsers drops repeat entrances from the
 * same uid, and mInfos is the lock for the queue and the uid set. init must run before
 * entranceMount or setForbid, because the handler, collections and views are created there.
 */
package rc.letshow.ui.liveroom.mount;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import rc.letshow.api.model.MountInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.ui.component.AvatarView;

public class MountEntranceMgr {
    private static final String TAG = MountEntranceMgr.class.getSimpleName();

    /**
     * Queue of entrances waiting while a banner is showing, taken from the front by SHOW.
     */
    private LinkedList<MountInfo> mInfos;
    private TextView mEntranceName;
    private ImageView mIcon;
    private View mRoot;
    /**
     * True from the moment a banner is shown until a DISMISS or SHOW finds the queue empty.
     */
    private volatile boolean mShowing;
    private Handler mHandler;
    private AvatarView mAvatarView;
    /**
     * Uids already shown or queued; an entrance from a uid in this set is ignored.
     */
    private Set<Integer> mUsers;
    private boolean mIsForbid = false;

    private static final int SHOW = 0;
    private static final int DISMISS = 1;

    private MountEntranceMgr() {
    }

    private static final MountEntranceMgr mInstance = new MountEntranceMgr();
    public static MountEntranceMgr getInstance() {
        return mInstance;
    }

    public void setForbid(boolean forbid) {
        mIsForbid = forbid;
        // Forbidding hides the banner at once and resets mShowing, but the queue keeps its
        // entries; pending messages then only hide the root.
        if (forbid) {
            mShowing = false;
            mRoot.setVisibility(View.GONE);
        }
    }


    public void init(Context context, View view) {
        mHandler = new MountHandler(context.getMainLooper());
        mInfos = new LinkedList<>();
        mUsers = new HashSet<>();
        mRoot = view;
        mEntranceName = (TextView) mRoot.findViewById(R.id.mount_entrance_name);
        mIcon = (ImageView) mRoot.findViewById(R.id.mount_icon);
        mAvatarView = (AvatarView) mRoot.findViewById(R.id.mount_iv_avatar);
    }

    public void entranceMount(MountInfo info) {
        LogUtil.d(TAG, "mIsForbid:" + mIsForbid);
        // Example: user 5 enters while idle and is shown, so mUsers is {5}; a second entrance from
        // 5 is ignored; user 7 is queued, so mUsers is {5, 7}. About 4500 ms later 7 is shown.
        if(!mIsForbid && !mUsers.contains(info.uid)) {
            synchronized (mInfos) {
                if (!mShowing) {
                    mShowing = true;
                    showMount(info);
                    // The set is cleared only when a banner starts with nothing else showing, so
                    // each new round of entrances begins with only that uid.
                    mUsers.clear();
                } else {
                    mInfos.add(info);
                }
                mUsers.add(info.uid);
            }
        }
    }

    private void showMount(MountInfo info) {
        mAvatarView.loadAvatar(info.uid, false, 0);
        mEntranceName.setText(info.nick);
        mRoot.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(info.effectImg, mIcon);

        Message message = mHandler.obtainMessage(DISMISS);
        message.arg1 = info.uid;
        // The uid rides in arg1 of the dismiss message; the banner stays up for 4000 ms.
        mHandler.sendMessageDelayed(message, 4000);
    }

    class MountHandler extends Handler {
        MountHandler( Looper l ) {
            super( l );
        }
        @Override
        public void handleMessage(Message msg) {
            // While forbidden, every message only hides the banner, so no queued entrance is
            // shown.
            if (mIsForbid) {
                mRoot.setVisibility(View.GONE);
                return;
            }
            switch (msg.what) {
                case DISMISS:
                    mRoot.setVisibility(View.GONE);
                    synchronized (mInfos) {

                        if (mInfos.size() == 0) {
                            mShowing = false;
                        } else {
                            // The 500 ms gap keeps the hidden banner off screen briefly before the
                            // next one appears; mShowing stays true meanwhile so new entrances
                            // keep queueing.
                            sendEmptyMessageDelayed(SHOW, 500);
                        }
                    }
                    break;
                case SHOW:
                    synchronized (mInfos) {
                        if (mUsers.size() > 0 && msg.arg1 > 0)
                            mUsers.remove(msg.arg1);
                        // An empty queue ends the showing state so the next entrance is shown
                        // directly.
                        if (mInfos.size() == 0) {
                            mShowing = false;
                            mRoot.setVisibility(View.GONE);
                            return;
                        }
                        MountInfo info = mInfos.remove(0);
                        showMount(info);
                    }
                    break;
            }
        }
    }
}

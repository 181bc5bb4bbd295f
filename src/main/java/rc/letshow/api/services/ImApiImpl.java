/*
 * Forwards IM calls to RCNative and passes itself as the native callback, relaying each event to
 * the listener given at login. bLoginning blocks overlapping login or relogin calls until
 * onContected, onTimeout or logout clears it. A delayed runnable fires onTimeout if no connection
 * arrives within five seconds. onTimeout then starts a relogin, so a failing connection is retried
 * every five seconds until logout. The handler field uses the no-argument Handler constructor, so
 * the object must be built on a thread with a Looper.
 */
package rc.letshow.api.services;

import android.os.Handler;
import android.os.Message;

import rc.letshow.common.base64.Base64;
import rc.letshow.protocol.ImListener;
import rc.letshow.protocol.RCNative;

public class ImApiImpl implements ImApi, ImListener {
	private long myUid = 0;
	private boolean bLogined = false;
	private boolean bLoginning = false;
	private ImListener imListener = null;

	public boolean isLogined() {
		return bLogined;
	}

	public boolean isLoginning() {
		return bLoginning;
	}

	@Override
	public void login(long uid, ImListener listener) {
		// A call made while a login is pending is ignored entirely, including its uid and
		// listener.
		if (!isLoginning()) {
			myUid = uid;
			this.imListener = listener;

			// Passes this object rather than the listener, so every native event goes through the
			// state updates below before reaching the caller's listener.
			RCNative.imlogin(uid, this);

			bLoginning = true;

			// check login timeout
			handler.postDelayed(checkLoginTimeoutRunnable, 5 * 1000);
		}
	}

	@Override
	public void relogin(long uid, ImListener listener) {
		if (!isLoginning()) {
			myUid = uid;
			this.imListener = listener;

			RCNative.imrelogin(uid, this);

			bLoginning = true;

			// check login timeout
			handler.postDelayed(checkLoginTimeoutRunnable, 5 * 1000);
		}
	}

	@Override
	public void logout() {
		// Clears both flags and removes the pending timeout check, so no automatic relogin follows
		// a logout.
		myUid = 0;
		bLogined = false;
		bLoginning = false;

		handler.removeCallbacks(checkLoginTimeoutRunnable);
		RCNative.imlogout();
	}

	@Override
	public void sendTextMessage(long friendUid, long msgID, String msg) {
		RCNative.sendTextMessage(friendUid, msgID, msg);
	}

	@Override
	public void ping() {
		RCNative.ping();
	}

	@Override
	public void replyFriendRequest(long fromUid, boolean bAgree) {
		RCNative.replyFriendRequest(fromUid, bAgree?1:0);
	}

	@Override
	public void addFriend(long toUid, String toAccount, String toNick, String myAccount, String myNick, String strInfo) {
		// The two nicknames and the info text are Base64-encoded before the native call, while the
		// uid and account strings are passed unchanged.
		RCNative.addFriend(toUid, toAccount, Base64.encode(toNick), myAccount, Base64.encode(myNick), Base64.encode(strInfo));
	}

	@Override
	public void removeFriend(long friendUid) {
		RCNative.removeFriend(friendUid);
	}

	@Override
	public void onContected() {
		// Marks the session as connected and cancels the timeout check, so
		// checkLoginTimeoutRunnable does not fire later.
		bLogined = true;
		bLoginning = false;

		if (null != imListener) {
			imListener.onContected();
		}

		handler.removeCallbacks(checkLoginTimeoutRunnable);
	}

	@Override
	public void onTimeout() {
		// Reached from the five-second check or from native code. Clearing bLoginning here is what
		// lets the relogin below pass its guard and post a new five-second check.
		bLogined = false;
		bLoginning = false;

		if (null != imListener) {
			imListener.onTimeout();
		}

		// auto relogin
		relogin(myUid, imListener);
	}

	@Override
	public void onContactList(long from_uid, int total, int index, String info) {
		// This and the relays below only pass their arguments through, and do nothing when no
		// listener was given.
		if (null != imListener) {
			imListener.onContactList(from_uid, total, index, info);
		}
	}

	@Override
	public void onFriendRequest(long from_uid, String info) {
		if (null != imListener) {
			imListener.onFriendRequest(from_uid, info);
		}
	}

	@Override
	public void onFriendRequestReply(long from_uid, int result) {
		if (null != imListener) {
			imListener.onFriendRequestReply(from_uid, result);
		}
	}

	@Override
	public void onFriendAdd(long uid) {
		if (null != imListener) {
			imListener.onFriendAdd(uid);
		}
	}

	@Override
	public void onFriendRemove(long uid) {
		if (null != imListener) {
			imListener.onFriendRemove(uid);
		}
	}

	@Override
	public void onFriendOnline(long uid) {
		if (null != imListener) {
			imListener.onFriendOnline(uid);
		}
	}

	@Override
	public void onFriendOffline(long uid) {
		if (null != imListener) {
			imListener.onFriendOffline(uid);
		}
	}

	@Override
	public void onTextMessage(long from_uid, String data) {
		if (null != imListener) {
			imListener.onTextMessage(from_uid, data);
		}
	}

	@Override
	public void onTextMessageSent(long timestamp) {
		if (null != imListener) {
			imListener.onTextMessageSent(timestamp);
		}
	}

	@Override
	public void onInviteMessage(long from_uid, String info) {
		if (null != imListener) {
			imListener.onInviteMessage(from_uid, info);
		}
	}

	/**
	 * Used to schedule and cancel checkLoginTimeoutRunnable on the thread that created this
	 * object.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;

			super.handleMessage(msg);
		}

	};

	private Runnable checkLoginTimeoutRunnable = new Runnable() {
		public void run() {
			// Does nothing once logged in, so a run after a successful connection cannot trigger a
			// relogin.
			if (!bLogined)
				onTimeout();
		}
	};
}

/*
 * Feeds a live-room group chat list with chat, gift, join and flower rows, keeping only the 30
 * newest in a FIFO queue. addMessage stamps chat rows with a clock time, then posts a runnable to
 * the Handler created with the adapter. Gift rows wait for their image to load before they are
 * queued, and may also start a sprite animation through the SpiritRunnerManager given to
 * setSpiritRunnerManager. getView picks a layout per message type and recycles a row only when its
 * tag holds the same type. Clicking an avatar reads the sender uid from the view tag and opens the
 * user info screen.
 */
package rc.letshow.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import rc.letshow.AnimationHelper.GiftShapDataHelper;
import rc.letshow.AnimationHelper.Spirit;
import rc.letshow.AnimationHelper.SpiritRunnerManager;
import rc.letshow.AnimationHelper.SpiritView;
import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.api.model.channel.ChatInfo;
import rc.letshow.api.model.face.FaceInfo;
import rc.letshow.api.model.face.FaceList;
import rc.letshow.api.model.face.entity.Content;
import rc.letshow.api.model.face.entity.ContentType;
import rc.letshow.api.model.face.entity.QQUtils;
import rc.letshow.api.model.gift.FlowerBdCastItem;
import rc.letshow.api.model.gift.GiftBdCastItem;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.gift.GiftManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.UserInfoActivity;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.ui.model.PublicChannelData;
import rc.letshow.util.StringUtils;
import rc.letshow.util.Util;

public class GroupChatListAdapter extends BaseAdapter implements View.OnClickListener {


	public static final String TAG = "GroupChatListAdapter";
	
	/**
	 * Cap on queued rows; addMessageToList drops the oldest row once the queue has reached this
	 * size.
	 */
	private static final int DEFAULT_MESSAGE_SIZE = 30;

	private Context _context = null;

	/**
	 * Rows shown by the list, oldest at the head; it is created as a LinkedList, which getItem
	 * relies on to index it as a List.
	 */
	private Queue<PublicChannelData> data;
	//查看用户资料弹出层
    private  PopupWindow popupWindow;
    /**
     * popupWindow and these views are built only when the constructor finds the current user's
     * info; otherwise they stay null and myuid stays 0.
     */
    private  View btn_popup_forceleave , btn_popup_details , popup_line;
    /**
     * Pixel amount showPopup shifts the popup left of the anchor's screen x.
     */
    private final int popwindowPadding;
  
	private LayoutInflater inflater;
	private final DisplayImageOptions options;

	/**
	 * Created in the constructor, so it is bound to the constructing thread's Looper, and every
	 * posted message changes the queue on that thread.
	 */
	private Handler mHandler;
	private long myuid;
	private SpiritRunnerManager _spiritRunnerManager;
	/**
	 * Time of the previous chat message, used by addMessage to decide whether the next chat row
	 * shows a time; it starts at 0, so the first chat row shows one.
	 */
	private long _chatTextTime;

	public void setSpiritRunnerManager(SpiritRunnerManager spiritMgr) {
		_spiritRunnerManager = spiritMgr;
	}

	/**
	 * Face image width and height in pixels, passed to Util.getSysFace for each emoticon.
	 */
	private final int m_cxFace;
	private final int m_cyFace;
	private final FaceList m_faceList;

	public GroupChatListAdapter(Context context) {
		_context = context;
		mHandler = new Handler();
		inflater = LayoutInflater.from(_context);
		data = new LinkedList<PublicChannelData>();

		m_cxFace = _context.getResources().getDimensionPixelSize(
				R.dimen.cxFace);
		m_cyFace = _context.getResources().getDimensionPixelSize(
				R.dimen.cyFace);
		m_faceList = AppData.getInstance().getClientData().getFaceList();

		// Shared by the gift image preload in addMessage and the gift icon in getView, both
		// caching in memory and on disk.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		
		//弹出层初始化
		popwindowPadding = _context.getResources().getDimensionPixelSize(R.dimen.popup_padding);
		if(UserInfoManager.getInstance().getMyInfo() != null){
			myuid = UserInfoManager.getInstance().getMyInfo().getUid();
		    View popUpView = inflater.inflate(R.layout.popup_group_chat, null);
		    btn_popup_details = popUpView.findViewById(R.id.btn_details);
		    btn_popup_details.setOnClickListener(this);
		    btn_popup_forceleave = popUpView.findViewById(R.id.btn_force_leave);
		    btn_popup_forceleave.setOnClickListener(this);
		    popup_line = popUpView.findViewById(R.id.divide_line);
		    popupWindow = new PopupWindow(popUpView, ViewGroup.LayoutParams.WRAP_CONTENT, context.getResources().getDimensionPixelSize(R.dimen.popup_height));
	        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.translate_drawable));
	        popupWindow.setOutsideTouchable(true);
	        popupWindow.setTouchable(true);
		    //设置PopupWindow退出监听器
	        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				 
				@Override
				public void onDismiss() {
					// Refreshes the list whenever the popup closes; calling super directly gives
					// the same result as the override, which only delegates.
					GroupChatListAdapter.super.notifyDataSetChanged();
				}
			});
		}

	}

	private void addMessageToList(PublicChannelData msg) {
		if (msg != null) {
			// Example: with 30 rows queued, a 31st arrival polls the oldest row first, so the
			// count stays at 30.
			if (data.size() >= DEFAULT_MESSAGE_SIZE) {
				data.poll();
			}
			data.offer(msg);
			// Runs on the Handler's thread because addMessage only reaches this method through a
			// posted runnable.
			notifyDataSetChanged();
		}
	}

	/**
	 * Queues one message for display: chat rows get a time label, then a runnable posted to
	 * mHandler either adds the row directly or, for gifts, loads the gift image first. msg must be
	 * non-null, since its type is read before posting.
	 */
	public void addMessage(final PublicChannelData msg) {
		if (mHandler != null) {
			// 聊天消息
			if (msg.type == 1) {
				ChatInfo chatInfo = (ChatInfo) msg.data;
				long curTime = System.currentTimeMillis();

				// A chat row shows HH:mm only when at least 60 s have passed since the previous
				// chat message; the stored time moves on every chat message, so with messages at 0
				// s, 30 s and 80 s only the first shows a time (gaps of 30 s, then 50 s).
				if ((curTime - _chatTextTime) >= 60 * 1000) {
					Date d = new Date(curTime);
					SimpleDateFormat df = new SimpleDateFormat("HH:mm");
					String time = df.format(d);
					chatInfo.time = time;
				} else {
					chatInfo.time = "";
				}
				_chatTextTime = curTime;
			}

			// One instance per message, holding it so the image callback knows which message the
			// bitmap belongs to.
			class ChnItemImageDownloader implements Runnable,
					ImageLoadingListener {
				public static final String TAG = "ChnItemImageDownloader";

				public PublicChannelData mMsg;

				public ChnItemImageDownloader(PublicChannelData msg) {
					mMsg = msg;
				}

				@Override
				public void run() {
					switch (mMsg.type) {
					// 礼物消息
					case 2: {

						// Gift rows are queued only from onLoadingComplete, so a gift appears only
						// after its image loads; a gift without a propItem is logged and dropped.
						GiftBdCastItem giftBdCastItem = (GiftBdCastItem) mMsg.data;
						if (giftBdCastItem != null
								&& giftBdCastItem.propItem != null) {
							// The image URL is the GiftManager image host followed by the prop's
							// imageUrl.
							ImageLoader.getInstance().loadImage(
									GiftManager.getInstance().getImageHost()
											+ giftBdCastItem.propItem.imageUrl,
									options, this);
						} else {
							LogUtil.e(TAG, "giftBdCastItem or giftBdCastItem.propItem null!");
						}
						break;
					}

					default:
						addMessageToList(mMsg);
						break;
					}
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				/**
				 * Failed and cancelled loads leave the message out of the queue.
				 */
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap bitmap) {

					switch (mMsg.type) {
					// 礼物消息
					case 2: {
						GiftBdCastItem giftBdCastItem = (GiftBdCastItem) mMsg.data;
						// Both settings are read when the image arrives: with chat tips off the
						// gift is not listed, with animation off no sprites are pushed, and either
						// can apply without the other.
						if (Configure.ins().isEnableLiveGiftChatTips()) {
							addMessageToList(mMsg);
						}
						if (Configure.ins().isEnableLiveGiftAnimation()) {
							pushGiftAnimation(giftBdCastItem, bitmap);
						}
						break;
					}

					default:
						addMessageToList(mMsg);
						break;
					}
				}

			}

			// The message is handled later on the Handler's thread, not inside this call.
			mHandler.post(new ChnItemImageDownloader(msg));
		}
	}

	/**
	 * Empties the queue without notifying the list, so the list redraws only on the next
	 * notifyDataSetChanged.
	 */
	public void clear() {
		if (data != null) {
			data.clear();
		}
	}

	/**
	 * Animates only gifts of more than one item, and only once a SpiritRunnerManager has been set;
	 * every sprite shares the one gift bitmap.
	 */
	protected void pushGiftAnimation(final GiftBdCastItem giftBdCastItem, final Bitmap bitmap) {
		if (giftBdCastItem.num > 1) {
			LogUtil.d(TAG, "pushGiftSpiritAnimation");

			if (_spiritRunnerManager != null) {
				_spiritRunnerManager.pushRunner(new SpiritRunnerManager.SpiritRunner() {

					@Override
					public boolean onInitSpiritView(final SpiritRunnerManager mgr,
							final SpiritView spiritView) {
						// The setting is read again when the manager initialises the runner, and
						// returning false skips the animation.
						if (!Configure.ins().isEnableLiveGiftAnimation()) {
							LogUtil.d(TAG, "pushGiftSpiritAnimation init begin,but disbaled,ingore it..");
							return false;
						}
						LogUtil.d(TAG, "pushGiftSpiritAnimation init begin");
						int width = spiritView.getWidth();
						// Shapes are laid out in the top 60% of the sprite view.
						int height = (int) (spiritView.getHeight() * 0.6);

						// Used by rows: data[0] and data[1] hold each point's target x and y,
						// data[2] each point's sprite size, and data[3] the shape's width and
						// height for centring. This local hides the adapter's message queue field.
						int[][] data = GiftShapDataHelper.getGiftObject(
								giftBdCastItem.num,
								giftBdCastItem.propItem.price);
						int ptCount = data[0].length;
						int[] rang = data[3];

						// The delay depends on the total value, num times price.
						int delay = GiftShapDataHelper
								.getGiftDelayTime(giftBdCastItem.num
										* giftBdCastItem.propItem.price);
						//居中偏移
						int offsetX = (width - rang[0]) / 2;
						// Centres the shape: in a 720 px wide view, a 400 px wide shape gets
						// offsetX = (720 - 400) / 2 = 160.
						int offsetY = (height - rang[1]) / 2;

						for (int i = 0; i < ptCount; i++) {
							Spirit spirit = mgr.getSpiritCacheInstance();
							spirit.setBitmap(bitmap);

							// Each sprite flies from a random start inside the 60% area to its
							// point in the centred shape.
							PointF p1 = new PointF(
									(int) (Math.random() * width),
									(int) (Math.random() * height));
							PointF p2 = new PointF(data[0][i] + offsetX,
									data[1][i] + offsetY);
							spirit.translate(p1, p2);
							int size = data[2][i];
							spirit.setSize(size, size);
							// The second argument is delay * 1000 / 2, e.g. 2000 for a delay of 4,
							// and is the same for every sprite.
							spirit.setDuration(1000, delay * 1000 / 2);

							spiritView.addSpirit(spirit);
						}
						return true;
					}

					@Override
					public void onSpiritAnimationFinished() {
					}
				});
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// The queue is a LinkedList, so the cast succeeds and position 0 is the oldest row.
		return ((List<PublicChannelData>) data).get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are recycled by type: each inflated view's tag holds its message type, and a
		// convertView of another type is replaced by a fresh inflate, since any recycled row may
		// come back here.
		PublicChannelData channelData = (PublicChannelData) getItem(position);

		ImageView iv_avatar = null;
		String name = null;
		long uid = 0;
		PersonInfo info = null;

		switch (channelData.type) {
		// 聊天消息
		case 1: {
			if (convertView == null
					|| channelData.type != (int) (Integer) convertView
							.getTag()) {
				convertView = inflater.inflate(
						R.layout.group_chat_left_msg, parent, false);
				convertView.setTag(channelData.type);

				LogUtil.d(TAG, "new inflate chat msg view");
			}
			ChatInfo chatInfo = (ChatInfo) channelData.data;
			name = chatInfo.nick;
			uid = chatInfo.userId;

			TextView tvTime = (TextView) convertView
					.findViewById(R.id.msg_time);
			// An empty time means the previous chat message came less than a minute earlier (see
			// addMessage), so the label is hidden.
			if (chatInfo.time.isEmpty()) {
				tvTime.setVisibility(View.GONE);
			} else {
				tvTime.setText(chatInfo.time);
				tvTime.setVisibility(View.VISIBLE);
			}

			// sender 昵称
			TextView senderView = (TextView) convertView
					.findViewById(R.id.tv_sender);
			senderView.setText(StringUtils.subNickName(name, 24));

			List<Content> arrContent = new ArrayList<Content>();
			// Splits the raw chat text into text and face parts, which getSpanStrBuilder joins
			// into one styled string.
			QQUtils.createMsgContent(chatInfo.text, arrContent);

			SpannableStringBuilder strContent = getSpanStrBuilder(_context,
					arrContent);
			TextView messageView = (TextView) convertView
					.findViewById(R.id.tv_message);
			messageView.setText(strContent);

			iv_avatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			((AvatarView)iv_avatar).loadAvatar((int)uid);
			// The uid tag is a Long, which lookDetails unboxes when the avatar is clicked.
			iv_avatar.setTag(uid);

			if ((chatInfo.userId != myuid)
					&& (info != null && info.getUid() != myuid)) {

			}
			break;
		}
		// 礼物消息
		case 2: {

			if (convertView == null
					|| channelData.type != (int) (Integer) convertView
							.getTag()) {
				convertView = inflater.inflate(R.layout.group_chat_gift_msg, parent, false);
				convertView.setTag(channelData.type);
			}

			GiftBdCastItem giftBdCastItem = (GiftBdCastItem) channelData.data;
			name = giftBdCastItem.user.nick;
			uid = giftBdCastItem.uid;

			// sender 昵称
			TextView senderView = (TextView) convertView
					.findViewById(R.id.tv_sender);
			senderView.setText(StringUtils.subNickName(name,
					24));

			TextView messageView = (TextView) convertView
					.findViewById(R.id.gift_count);
			messageView.setText("x " + giftBdCastItem.num);

			ImageView giftPic = (ImageView) convertView
					.findViewById(R.id.gift_item);
			// Same URL and same options as the preload in addMessage.
			ImageLoader.getInstance().displayImage(
					GiftManager.getInstance().getImageHost()
							+ giftBdCastItem.propItem.imageUrl, giftPic,
					options, null);

			iv_avatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			iv_avatar.setTag(uid);
			((AvatarView)iv_avatar).loadAvatar((int)uid);

			break;
		}
		// 系统消息
		case 3: {

			if (convertView == null
					|| channelData.type != (int) (Integer) convertView
							.getTag()) {
				convertView = inflater.inflate(R.layout.group_chat_system_msg, parent, false);
				convertView.setTag(channelData.type);
			}

			ChannelUser channelUser = (ChannelUser) channelData.data;
			// Join notice: the shortened nick is put into the group_chat_join_room format string.
			String message = String.format(_context.getString(R.string.group_chat_join_room), StringUtils.subNickName(channelUser.nick, 24)); 
			
			TextView msgView  = (TextView) convertView.findViewById(R.id.tv_group_chat_system_msg);
			msgView.setText(message);
			
			break;
		}
		// A flower sent: a system line
		case 4: {
			// Types 3 and 4 share a layout but differ in tag, so a row of one type is not reused
			// for the other.
			if (convertView == null
					|| channelData.type != (int) (Integer) convertView
							.getTag()) {
				convertView = inflater.inflate(R.layout.group_chat_system_msg, parent, false);
				convertView.setTag(channelData.type);
			}
			FlowerBdCastItem flower = (FlowerBdCastItem) channelData.data;
			((TextView) convertView.findViewById(R.id.tv_group_chat_system_msg)).setText(
					_context.getString(R.string.group_chat_flower, flower.senderNick, flower.receiverNick));
			break;
		}
		default:
			break;
		}

		// Only chat and gift rows set iv_avatar; a uid of 0 or less gets no click handler.
		if (iv_avatar != null && uid > 0) {
			// 点击头像跳转 用户信息界面
			iv_avatar.setTag(uid);
			iv_avatar.setOnClickListener(this);
		}
		return convertView;
	}

	/**
	 * Builds the shown text from the parsed parts in order: text parts are appended as they are,
	 * face parts become image spans of m_cxFace by m_cyFace, falling back to the face's tip text
	 * when no span is made, or to nothing when the id is unknown. Null parts and other part types
	 * are skipped; a null context or list gives null.
	 */
	private SpannableStringBuilder getSpanStrBuilder(Context context,
			List<Content> arrContent) {
		if (context != null && arrContent != null) {
			SpannableStringBuilder spanStrBuilder = new SpannableStringBuilder();
			for (int i = 0; i < arrContent.size(); i++) {
				Content content = arrContent.get(i);
				if (content != null) {
					if (content.m_nType == ContentType.CONTENT_TYPE_TEXT) {
						spanStrBuilder.append(content.m_strText);
					} else if (content.m_nType == ContentType.CONTENT_TYPE_FACE) {
						FaceInfo faceInfo = m_faceList
								.getFaceInfoById(content.m_nFaceId);
						SpannableString spanStr = Util.getSysFace(
								_context, faceInfo, m_cxFace, m_cyFace);
						if (spanStr != null) {
							spanStrBuilder.append(spanStr);
						} else {
							spanStrBuilder
									.append(faceInfo != null ? faceInfo.m_strTip
											: "");
						}
					}
				}
			}
			return spanStrBuilder;
		}
		return null;
	}
	@Override
	public void onClick(View v) {
		// The avatar and the popup's details button both lead to lookDetails, each holding the uid
		// in its tag.
		switch(v.getId()){
		case R.id.iv_avatar:
			lookDetails(v);
			break;
		case R.id.btn_force_leave:
			forceLeave(v);
			break;
		case R.id.btn_details:
			//查看用户资料
			lookDetails(v);
			break;
		default:
			break;
		}
		
	}
	/**
	 * 关闭弹出层
	 * */
	private void forceLeave(View v){
		popupWindow.dismiss();  
	}
	/**查看用户资料*/
	private void lookDetails(View v){
		// The tag must be a Long uid, as set by getView or showPopup; a uid of 0 or less opens
		// nothing but still closes the popup.
		Long uid = (Long) v.getTag();
		if(uid > 0){
			Intent intent = new Intent(_context, UserInfoActivity.class);
			// UserInfoActivity gets the uid as a string extra named uid.
			intent.putExtra("uid", String.valueOf(uid));
			_context.startActivity(intent);
		}
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}
	/**显示弹出层*/
	private void showPopup(View v){
		Long uid = (Long) v.getTag();
		// An open popup is closed first, so it reopens at the new anchor.
		if(popupWindow.isShowing())
            popupWindow.dismiss();
		if (uid > 0 ) {
			
			
			// The force-leave button and its divider are shown only when the channel data's
			// bManager flag is set.
			if (AppData.getInstance().getCannData().bManager ){//是否为管理员
				//显示踢人popwindow
				btn_popup_forceleave.setVisibility(View.VISIBLE);
				popup_line.setVisibility(View.VISIBLE);
			} else {
				//隐藏踢人popwindow
				btn_popup_forceleave.setVisibility(View.GONE);
				popup_line.setVisibility(View.GONE);
			}
			// Both buttons carry the uid, so onClick can read it from whichever is clicked.
			btn_popup_forceleave.setTag(uid);
			btn_popup_details.setTag(uid);
			//得到按钮的左下角的坐标 
	        int[] location = new int[2];
	        
	        v.getLocationOnScreen(location);
	        // Places the popup just below the anchor, shifted left by popwindowPadding; an anchor
	        // at screen (100, 500) with height 60 and padding 10 opens at (90, 560).
	        int x = location[0] - popwindowPadding;
	        int y = location[1] + v.getMeasuredHeight();
	        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
		}
	}
}

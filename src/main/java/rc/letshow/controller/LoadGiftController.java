/*
 * Runs the room's gift panel. A toggle button inflates the panel from a ViewStub on first use,
 * then slides it in or out with animator sets that also move the input bar. A four-tab title row,
 * a paged gift grid and a dot indicator are kept in step through doSelectTab and changeIndex. A
 * popup list picks the send count, and sending checks packet stock or coin balance, asks the show
 * plugin to send, and flies the gift image over a SpiritView. Bus events refresh the balance,
 * rebuild the pages, update the packet tab and report send errors.
 */
package rc.letshow.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.AnimationHelper.Spirit;
import rc.letshow.AnimationHelper.SpiritView;
import rc.letshow.AppData;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.gift.GiftBdCastItem;
import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.api.model.gift.SendGiftUser;
import rc.letshow.api.model.gift.ShowDataInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.gift.GiftManager;
import rc.letshow.manager.GoogleAnalyticsManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.PayActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.GiftViewAdapter;
import rc.letshow.ui.component.CategoryPagerIndicator;
import rc.letshow.ui.component.ChooseGiftCountView;
import rc.letshow.ui.event.UIEvent;
import rc.letshow.ui.fragments.GiftPagerFragment;
import rc.letshow.util.TipHelper;
import rc.letshow.util.TipTextHelper;

/**
 * Acts as the click handler for every button in the panel, and as the listener for indicator
 * category changes, which arrive through changed().
 */
public class LoadGiftController extends BaseController implements View.OnClickListener,
        CategoryPagerIndicator.OnIndexChangeListener {
    private static final String TAG = "LoadGiftController";
    private FragmentActivity mContext;
    private View mInputView;
    private View mGiftToggle;
    private ViewStub mGiftStub;
    private View mGiftContent;
    private AnimatorSet mInAnimSet;
    private AnimatorSet mOutAnimSet;
    /**
     * Reused buffer for getLocationOnScreen, so hit tests allocate nothing.
     */
    private final int[] mTempLocs = new int[2];
    /**
     * Set false and true again by mAnimListener; while false, the toggle button ignores clicks.
     */
    private boolean mIsAnimFinished = true;
    private boolean mIsGiftShow = false;
    private ViewPager mPager;
    private GiftViewAdapter mAdapter;
    /**
     * Index into TAB_IDS of the selected tab; -1 until the first doSelectTab, so that first call
     * isn't skipped as a repeat.
     */
    private int mCurrentTab = -1;
    /**
     * These states match positions in TAB_IDS, which initTab also stores as each tab's tag.
     */
    private static final int NORMAL_STATE = 0;
    private static final int SENIOR_STATE = 1;
    private static final int EXCLUSIVE_STATE = 2;
    private static final int PACKET_STATE = 3;
    private Button mBuyBtn;

    private SpiritView _spiritView;
    final static  int[] TAB_IDS = new int[] {
            R.id.gift_title_tv_normal, R.id.gift_title_tv_senior,
            R.id.gift_title_tv_exclusive, R.id.gift_title_tv_packet };

    private CategoryPagerIndicator mIndicator;

    private ImageView mGiftCountImg;
    private TextView mGiftCountText;

    private ImageView mPacketCountImg;
    private TextView mPacketCountText;

    public LoadGiftController(FragmentActivity context) {
        // Created before initViews because that method attaches the count selection listener to
        // it.
        mChooseCountView = new ChooseGiftCountView(context);
        initViews(context);
        mContext = context;
        // Registers the onEventMainThread handlers below with the bus; gc undoes this.
        bus.register(this);

        // Focusable popup showing the count list; with a background drawable set, it can close on
        // outside touches.
        mPopupWindow = new PopupWindow(mChooseCountView.getListView(),
                context.getResources().getDimensionPixelSize(R.dimen.popup_gift_count_width),
                context.getResources().getDimensionPixelSize(R.dimen.popup_gift_count_height),
                true);
        mPopupWindow.setBackgroundDrawable(context.getResources().getDrawable(
                R.drawable.translate_drawable));
        mPopupWindow.setTouchable(true);
        // Every dismissal, including the one after a selection, turns the arrow of the active send
        // bar back up.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                changeWhenDismiss();
            }
        });
    }

    private void initViews(Activity context) {
        mGiftStub = (ViewStub) context.findViewById(R.id.gift_stub);
        mInputView = context.findViewById(R.id.input_layout);
        mGiftToggle = context.findViewById(R.id.room_gift_btn);
        // Without the toggle button the panel can't be opened, so no count listener is attached
        // either.
        if (mGiftToggle != null) {
            mGiftToggle.setOnClickListener(this);
            mChooseCountView.setSelectChangeListener(new ChooseGiftCountView.OnSelectChangeListener() {
                @Override
                public void onSelectChange(int idx, int num, String txt) {
                    // The popup is built after initViews returns, but this callback only runs on a
                    // selection, by which time it exists.
                    if (mPopupWindow != null) {
                        mPopupWindow.dismiss();
                    }
                    // The packet tab has its own send bar, so the chosen count label goes to
                    // whichever bar is in use.
                    if (mCurrentTab == PACKET_STATE) {
                        mPacketCountText.setText(txt);
                        mPacketCountImg.setImageResource(R.drawable.gift_arrow_up);
                    } else {
                        mGiftCountText.setText(txt);
                        mGiftCountImg.setImageResource(R.drawable.gift_arrow_up);
                    }
                }
            });
        }
    }

    private void changeWhenDismiss() {
        if (mCurrentTab == PACKET_STATE) {
            mPacketCountImg.setImageResource(R.drawable.gift_arrow_up);
        } else {
            mGiftCountImg.setImageResource(R.drawable.gift_arrow_up);
        }
    }

    private PopupWindow mPopupWindow;

    private ChooseGiftCountView mChooseCountView;

    private void popUpCountWindow(View view) {
        // The senior tab allows a single gift, so the count list is refused there with a tip.
        if (mCurrentTab == SENIOR_STATE) {
            TipHelper.showShort(R.string.only_can_choose_one);
            return;
        }

        // A second tap on the count control closes an open popup and resets its arrow.
        if (mPopupWindow.isShowing()) {
            changeWhenDismiss();
            mPopupWindow.dismiss();
        } else {
            int offsetX = 0;
            // Example with popup_gift_count_left at 20 px and a 100 px anchor: market tabs get
            // offsetX 20, width 140 and x offset -20, overhanging 20 px on each side; the packet
            // tab gets offsetX -10, width 80 and x offset 10, inset 10 px on each side.
            if (mCurrentTab == PACKET_STATE) {
                offsetX = -(int)(0.5f * mContext.getResources().getDimension(R.dimen.popup_gift_count_left));
            } else {
                offsetX = (int)(mContext.getResources().getDimension(R.dimen.popup_gift_count_left));
            }
            int offsetWidth = view.getWidth() + offsetX * 2;
            if (offsetWidth != mPopupWindow.getWidth()) {
                mPopupWindow.setWidth(offsetWidth);
            }
            int offsetY = (int) (mContext.getResources().getDimension(R.dimen.popup_gift_count_offset_y));
            mPopupWindow.showAsDropDown(view, -offsetX, offsetY);

            // The arrow points down while the list is open; changeWhenDismiss flips it back.
            if (mCurrentTab == PACKET_STATE) {
                mPacketCountImg.setImageResource(R.drawable.gift_arrow_down);
            } else {
                mGiftCountImg.setImageResource(R.drawable.gift_arrow_down);
            }
        }
    }

    private void initTab(Activity context) {
        final int size = TAB_IDS.length;
        // Stores each tab's position as its tag, which onClick reads back; a tab without a tag is
        // ignored there.
        for (int i = 0; i < size; i++) {
            final int id = TAB_IDS[i];
            View tab = context.findViewById(id);
            tab.setTag(i);
        }
    }

    private void doSelectTab(int index, Activity context, boolean justTitle) {
        final int size = TAB_IDS.length;
        // Only the upper bound is checked. Reselecting the current tab is a no-op, which also
        // keeps the pager and indicator from re-triggering each other.
        if (mCurrentTab == index || index >= size) {
            return;
        }

        // A disabled tab marks the selection, so only a previously selected tab is restyled and
        // re-enabled.
        for (int i = 0; i < size; i++) {
            if (i != index) {
                TextView tab = (TextView) context.findViewById(TAB_IDS[i]);
                if (!tab.isEnabled()) {
                    tab.setTextColor(context.getResources().getColor(R.color.black));
                    tab.setBackgroundResource(R.drawable.gift_title_bg_drawable);
                    tab.setEnabled(true);
                }
            }
        }

        TextView tab = (TextView) context.findViewById(TAB_IDS[index]);
        tab.setTextColor(mContext.getResources().getColor(R.color.hometab_selected));
        tab.setBackgroundResource(R.drawable.gift_title_chosen_bg_drawable);
        // Disabling the chosen tab gives it the selected look and keeps its clicks from reaching
        // onClick.
        tab.setEnabled(false);

        context.findViewById(R.id.gift_tab_border).setVisibility(View.GONE);

        // justTitle is true when the indicator has already moved the pager, so only the titles
        // change; otherwise the pager jumps, without smooth scrolling, to the first page of that
        // category.
        if (!justTitle) {
            mPager.setCurrentItem(mAdapter.getIndexItem(index), false);
        }

        // Switching category resets the count choice to its first entry.
        mChooseCountView.setSelectIdx(0);
        // Updated last, so the early check above compares against the old tab.
        mCurrentTab = index;
    }

    private void changeIndex(int index) {
        // The three market categories share the market send bar; the packet category is handled by
        // updatePacketState, which runs before mCurrentTab changes.
        if (index < PACKET_STATE) {
            mGiftContent.findViewById(R.id.packag_send_bar).setVisibility(View.INVISIBLE);
            mGiftContent.findViewById(R.id.market_send_bar).setVisibility(View.VISIBLE);
        } else {
            updatePacketState();
        }
        doSelectTab(index, mContext, true);
    }

    private void updatePacketState() {
        ShowDataInfo showData = AppData.getInstance().getShowData();
        List<PropItemInfo> items = showData.getPacketData();
        LogUtil.d(TAG, "listSize:" + (items == null ? 0 : items.size()));
        // With no packet items, neither send bar is shown, and the indicator is pointed back at
        // the pager's current page.
        if (items == null || items.isEmpty()) {
            mGiftContent.findViewById(R.id.packag_send_bar).setVisibility(View.INVISIBLE);
            mGiftContent.findViewById(R.id.market_send_bar).setVisibility(View.INVISIBLE);
            mIndicator.setCurrentItem(mPager.getCurrentItem());
        } else {
            mGiftContent.findViewById(R.id.packag_send_bar).setVisibility(View.VISIBLE);
            mGiftContent.findViewById(R.id.market_send_bar).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * @return true if point (x, y) in gift region
     */
    public boolean inGiftRegion(int x, int y) {
        // The hit rect is in parent coordinates. Its vertical span is moved to screen coordinates
        // while keeping its height: top 200, bottom 700 and a screen top of 250 give 250 to 750.
        // Left and right stay as the parent reports them. Returns false before the panel is
        // inflated.
        boolean in = false;
        Rect rect = mPosRect;
        if (mGiftContent != null) {
            mGiftContent.getHitRect(rect);

            int top = getParentTop(mGiftContent);
            rect.bottom = rect.bottom - rect.top + top;
            rect.top = top;
            if (rect.contains(x, y)) {
                in = true;
            }
        }

        return in;
    }

    private int getParentTop(View view) {
        view.getLocationOnScreen(mTempLocs);
        return mTempLocs[1];
    }

    /**
     * Reused by inGiftRegion so no Rect is allocated per touch.
     */
    private final Rect mPosRect = new Rect();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gift_title_tv_normal:
            case R.id.gift_title_tv_senior:
            case R.id.gift_title_tv_exclusive:
            case R.id.gift_title_tv_packet: {
                final int id = v.getId();
                final Object tag = v.getTag();
                if (tag != null) {
                    int pos = ((Integer)tag).intValue();
                    doSelectTab(pos, mContext, false);
                }
            } break;
            case R.id.room_gift_btn: {
                // Clicks during a running slide are dropped, so the two animator sets never
                // overlap.
                if (mIsAnimFinished) {
                    // Inflates the panel on first use and sets it GONE; the open or close
                    // animation that follows makes it visible again.
                    initGiftContent();
                    if (!mIsGiftShow) {
                        openGiftContent();
                    } else {
                        closeGiftContent();
                    }
                }
            } break;
            case R.id.market_send_btn:
            case R.id.package_send_btn: {
                sendGift();
            } break;
            case R.id.gift_market_send_count:
            case R.id.package_send_count: {
                popUpCountWindow(v);
            } break;
            case R.id.market_buy_btn:
                // Opens the pay screen only when checkFbOrGuestLogin(true, ...) returns false, the
                // same gate that sendGift uses.
                if (!LoginController.getInstance().checkFbOrGuestLogin(true, mContext)) {
                    Intent intent = new Intent(mContext, PayActivity.class);
                    mContext.startActivity(intent);
                } break;
            default:
                break;
        }
    }

    private void initOpenAnimation() {
        // Made visible but pushed down by the parent's height, so the slide starts fully below the
        // parent.
        mGiftContent.setVisibility(View.VISIBLE);

        ViewGroup parent = (ViewGroup) mGiftContent.getParent();
        if (parent != null) {
            ViewHelper.setTranslationY(mGiftContent, parent.getHeight());
        }

        mInAnimSet = new AnimatorSet();
        mInAnimSet.addListener(mAnimListener);

        // The input bar slides down by its own height.
        ObjectAnimator inputAnimator = ObjectAnimator.ofFloat(mInputView, "translationY",
                mInputView.getHeight());
        inputAnimator.setDuration(150);
        if (parent != null) {
            ObjectAnimator contentAnimator = ObjectAnimator.ofFloat(mGiftContent, "translationY",
                    0f);
            contentAnimator.setDuration(300);
            // With a parent, the 150 ms is replaced by a time proportional to the input bar's
            // height: 100 px in a 1000 px parent gives 30 ms. The float cast keeps the division
            // from rounding to zero.
            inputAnimator.setDuration((int) ((float)mInputView.getHeight() / parent.getHeight() * 300));
            // The input bar moves out first, then the panel rises to its laid-out place over 300
            // ms; without a parent, only the input bar moves.
            mInAnimSet.play(inputAnimator).before(contentAnimator);
        } else {
            mInAnimSet.play(inputAnimator);
        }
    }

    /**
     * Shared by both animator sets; a cancel counts as finished, so the toggle can't stay locked
     * after an interrupted slide.
     */
    private Animator.AnimatorListener mAnimListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            mIsAnimFinished = false;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mIsAnimFinished = true;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            mIsAnimFinished = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    private void initCloseAnimation() {
        // Mirrors the opening: the panel drops by the parent's height, then the input bar returns
        // to 0 with the same proportional duration.
        mGiftContent.setVisibility(View.VISIBLE);
        mOutAnimSet = new AnimatorSet();
        mOutAnimSet.addListener(mAnimListener);

        ObjectAnimator inputAnimator = ObjectAnimator.ofFloat(mInputView, "translationY", 0f);
        inputAnimator.setDuration(150);
        ViewGroup parent = (ViewGroup) mGiftContent.getParent();
        if (parent != null) {
            ObjectAnimator contentAnimator = ObjectAnimator.ofFloat(mGiftContent, "translationY",
                    parent.getHeight());
            contentAnimator.setDuration(300);
            mOutAnimSet.play(contentAnimator).before(inputAnimator);
            inputAnimator
                    .setDuration((int) ((float)mInputView.getHeight() / parent.getHeight() * 300));
        } else {
            mOutAnimSet.play(inputAnimator);
        }
    }

    /**
     * show and hide change visibility only, with no animation and no change to mIsGiftShow.
     */
    public void show() {
        if (mGiftContent != null) mGiftContent.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (mGiftContent != null)
            mGiftContent.setVisibility(View.GONE);
    }

    /**
     * Flips as soon as a slide starts, not when it ends.
     */
    public boolean isGiftShow() {
        return mIsGiftShow;
    }

    void openGiftContent() {
        // Posts a UIEvent with code 5009 on the bus before the slide begins.
        bus.post(new UIEvent(5009, null));
        initOpenAnimation();
        mInAnimSet.start();
        // Requests the gift list if none is loaded; its arrival comes back as B_GEET_GIFT_LIST,
        // which rebuilds the pages.
        if (GiftManager.getInstance().getGiftList() == null) {
            GiftManager.getInstance().updateGiftList();
        }
        mIsGiftShow = true;
    }

    public void closeGiftContent() {
        initCloseAnimation();
        mOutAnimSet.start();
        mIsGiftShow = false;
    }

    private void initGiftContent() {
        // Layout, tab tags, first tab and balance are set up once, on first inflation.
        if (mGiftContent == null) {
            initGiftLayout();
            initTab(mContext);
            doSelectTab(0, mContext, false);
            updateCoinBalance();
        }
        mGiftContent.setVisibility(View.GONE);
    }

    private void initGiftLayout() {
        // A ViewStub inflates only once; later calls are stopped by the null check above.
        mGiftContent = mGiftStub.inflate();
        if (mGiftContent != null) {
            mGiftContent.findViewById(R.id.gift_title_tv_normal).setOnClickListener(this);
            mGiftContent.findViewById(R.id.gift_title_tv_senior).setOnClickListener(this);
            mGiftContent.findViewById(R.id.gift_title_tv_exclusive).setOnClickListener(this);
            mGiftContent.findViewById(R.id.gift_title_tv_packet).setOnClickListener(this);

            mPager = (ViewPager) mGiftContent.findViewById(R.id.gift_all_viewpager);
            // One list per category, in TAB_IDS order. The raw ArrayList casts need each getter to
            // return an ArrayList instance, or they throw.
            mAdapter = new GiftViewAdapter(
                    mContext.getSupportFragmentManager(),
                    (ArrayList) GiftManager.getInstance().getGiftList(),
                    (ArrayList) GiftManager.getInstance().getSeniorGiftList(),
                    (ArrayList) GiftManager.getInstance().getExclusiveGiftList(),
                    (ArrayList) AppData.getInstance().getShowData().getPacketData());
            mPager.setAdapter(mAdapter);

            CategoryPagerIndicator indicator =
                    (CategoryPagerIndicator) mGiftContent.findViewById(R.id.gift_indicator);
            indicator.setNormalIcon(R.drawable.gift_indicator_normal);
            indicator.setChosenIcon(R.drawable.gift_indicator_chosen);
            // The indicator starts on page 0 and reports category changes to changed().
            indicator.setViewPager(mPager, 0);
            indicator.setOnIndexChangeListener(this);

            mGiftContent.findViewById(R.id.gift_market_send_count).setOnClickListener(this);
            mGiftContent.findViewById(R.id.package_send_count).setOnClickListener(this);
            mGiftContent.findViewById(R.id.market_send_btn).setOnClickListener(this);
            mGiftContent.findViewById(R.id.package_send_btn).setOnClickListener(this);
            mGiftContent.findViewById(R.id.market_buy_btn).setOnClickListener(this);

            mGiftCountImg = (ImageView) mGiftContent.findViewById(R.id.gift_market_send_img);
            mGiftCountText = (TextView) mGiftContent.findViewById(R.id.gift_market_send_txt);

            mPacketCountImg = (ImageView) mGiftContent.findViewById(R.id.package_send_img);
            mPacketCountText = (TextView) mGiftContent.findViewById(R.id.package_send_txt);
            mIndicator = indicator;
        }
    }

    public void gc() {
        // Stops bus delivery to this controller and calls the adapter's trash, if the panel was
        // ever built.
        bus.unregister(this);

        if (mAdapter != null) mAdapter.trash();
    }

    /**
     * Of the ShowEvent types, only balance changes are handled here.
     */
    public void onEventMainThread(ShowEvent e) {
        switch (e.type) {
            case ShowEvent.ON_BALANCE_CHANGE: {
                updateCoinBalance();
            } break;
        }
    }

    public void updateCoinBalance() {
        // No-op until the panel is inflated; initGiftContent calls this right after inflating, so
        // the first open shows the balance.
        if (mGiftContent == null) return;

        long coins = UserInfoManager.getInstance().getMyInfo().getCoin();
        TextView tv = (TextView) mGiftContent.findViewById(R.id.money_count);
        if (tv != null) tv.setText("" + coins);
    }

    public void onEventMainThread(EventData e) {
        if (e.type == ShowEvent.R_SEND_GIFT) {
            onRSendGift(e);
        } else if (ClientEvent.B_GEET_GIFT_LIST == e.type) {
            LogUtil.e(TAG, "load B_GEET_GIFT_LIST success");
            // A null pager means the panel isn't built yet and will read the lists when it is.
            // Otherwise a fresh adapter replaces the old one, and the pager returns to the first
            // page of the current tab.
            if (mPager != null) {
                mAdapter = new GiftViewAdapter(
                        mContext.getSupportFragmentManager(),
                        (ArrayList) GiftManager.getInstance().getGiftList(),
                        (ArrayList) GiftManager.getInstance().getSeniorGiftList(),
                        (ArrayList) GiftManager.getInstance().getExclusiveGiftList(),
                        (ArrayList) AppData.getInstance().getShowData().getPacketData());
                mPager.setAdapter(mAdapter);
                mPager.setCurrentItem(mAdapter.getIndexItem(mCurrentTab));
            }
        } else if (e.type == ShowEvent.B_PACKET_CHANGE) {
            if (mPager != null) {
                // Packet contents changed: the pages refresh, and the send bars are reconsidered
                // only while the packet tab is selected.
                mAdapter.notifyDataSetChanged();
                if (mCurrentTab == PACKET_STATE) updatePacketState();
            }
        } else if (ShowEvent.SHOW_GIFT == e.type) {
            // Opens the panel without the mIsAnimFinished and mIsGiftShow checks that the toggle
            // button applies.
            initGiftContent();
            openGiftContent();
        }
    }

    private void onRSendGift(EventData e) {
        // A result of 0 means success; any other code is turned into a tip text and shown.
        int result = (Integer)e.data;
        if (result != 0) {
            String text = TipTextHelper.getTextByCode(Integer.parseInt(String.valueOf(e.data)));
            TipHelper.showShort(text);
        }
    }

    public void setSpiritView(SpiritView spiritView) {
        // Must be set before a send reaches playSendGiftAction, which, like the image callback,
        // uses this view.
        this._spiritView = spiritView;
    }

    private void sendGift() {
        int currentPage = mPager.getCurrentItem();
        // Sending goes ahead only when checkFbOrGuestLogin(true, ...) returns false.
        if (!LoginController.getInstance().checkFbOrGuestLogin(true, mContext)) {
            final Fragment frag = mAdapter.getItem(currentPage);
            if (frag instanceof GiftPagerFragment) {
                final GiftPagerFragment fragment = (GiftPagerFragment) frag;
                // Refreshes the fragment's position before the selection rectangle is read.
                fragment.requestPosition();
                PropItemInfo selectGift = fragment.getChosenGift();
                if (selectGift == null) {
                    TipHelper.showShort(R.string.select_gift_first);
                } else {
                    Rect pix = fragment.getSelectRect();
                    final int count = mChooseCountView.getSelect();
                    // The server request and the flying animation both run only after the checks
                    // pass; the animation doesn't wait for the server's reply.
                    if (checkSendCondition(selectGift)) {
                        sendGiftToServer(selectGift, count);
                        playSendGiftAction(selectGift, pix);
                    }
                }
            }
        }
    }

    /**
     * Builds a broadcast item from the gift and count with a fixed sender, and posts it as
     * B_SEND_GIFT on the default bus without contacting the server.
     */
    private void sendDemo(PropItemInfo selectGift, int count) {
        LogUtil.d(TAG, "play send demo gift");
        final GiftBdCastItem tmp = new GiftBdCastItem();
        tmp.num = count;
        tmp.propItem = selectGift;
        tmp.id = selectGift.id;
        tmp.type = selectGift.type;
        tmp.uid = 987999;
        tmp.user = new SendGiftUser();
        tmp.user.nick = "who am I";
        tmp.user.uid = 987999;

        EventBus.getDefault().post(new ShowEvent(ShowEvent.B_SEND_GIFT, tmp));
    }

    public void sendGiftToServer(PropItemInfo selectGift, int count) {
        if (selectGift != null) {
            // 0 when sent from the packet, 1 when bought from the market
            int from = selectGift.isInPacket ? 0 : 1;

            WidgetApp.getInstance().getShowPlugin().protoApi.PSendGift(selectGift.id, count, from);
            // Also logs an analytics event with the gift name as its label and the count as its
            // value.
            GoogleAnalyticsManager.getInstance().gaSendEvent(
                    GoogleAnalyticsManager.TrackerName.GIFT_TRACKER, "礼物", selectGift.name, count);
        }
    }

    private boolean checkSendCondition(PropItemInfo selectGift) {
        // Checks run in order: a gift is chosen, the count is non-zero, then packet stock or coins
        // suffice. A price of 50 with a count of 10 needs 500 coins; with fewer, the buy button
        // replaces the send button. Any failure shows exactly one tip.
        boolean canSend = false;
        if (selectGift == null) {
            TipHelper.showShort(R.string.select_gift_first);
        } else if (mChooseCountView != null && mChooseCountView.getSelect() != 0) {
            int sendCount = mChooseCountView.getSelect();
            if (selectGift.isInPacket) {
                if (selectGift.num >= sendCount){
                    canSend = true;
                } else {
                    TipHelper.showShort(R.string.choose_package_count_less);
                }
            } else {
                long coins = UserInfoManager.getInstance().getMyInfo().getCoin();
                if (coins >= selectGift.price * sendCount) {
                    canSend = true;
                } else {
                    TipHelper.showShort(R.string.choose_coins_count_less);
                    mGiftContent.findViewById(R.id.market_buy_btn).setVisibility(View.VISIBLE);
                    mGiftContent.findViewById(R.id.market_send_btn).setVisibility(View.GONE);
                }
            }
        } else {
            TipHelper.showShort(R.string.choose_gift_count);
        }

        return  canSend;
    }

    private void playSendGiftAction(PropItemInfo selectGift, Rect pix) {
        // A null selection rectangle means no animation plays.
        if (pix != null) {
            int[] pt = {0, 0};
            _spiritView.getLocationInWindow(pt);
            int receiverX = _spiritView.getWidth(), receiverY = _spiritView.getHeight();

            // The start is the cell's top-left corner, made relative to the SpiritView's position
            // in the window.
            int startPosX = (int) (pix.left - pt[0]), startPosY = (int) (pix.top - pt[1]);
            // The end lands near the top middle: for a 1000x800 view, x falls in [500, 600) and y
            // in [80, 120).
            int endPosX = (int) (receiverX / 2 + Math.random() * receiverX / 10),
                    endPosY = (int) (receiverY / 10 + Math.random() * receiverY / 20);
            LogUtil.d(TAG, "play send gift action,(%d,%d)-(%d,%d)", startPosX, startPosY, endPosX, endPosY);

            String host = GiftManager.getInstance().getImageHost();
            String url = host + selectGift.imageUrl;

            // The flying image is drawn at 60% of the cell's size.
            final int szWidth = (pix.right - pix.left), szHeight = (pix.bottom - pix.top);
            // This Rect packs the start into left/top and the end into right/bottom; it is not a
            // real rectangle.
            ImageLoader.getInstance().loadImage(url, new GiftItemImageDownloader(
                    new Rect(startPosX, startPosY, endPosX, endPosY),
                    (int) (szWidth * 0.6f),
                    (int) (szHeight * 0.6f)));
        }
    }

    @Override
    public void changed(int index) {
        changeIndex(index);
    }

    /**
     * Turns the loaded bitmap into a Spirit; the failure and cancel callbacks do nothing, so no
     * animation plays in those cases.
     */
    private class GiftItemImageDownloader implements ImageLoadingListener {

        public GiftItemImageDownloader(Rect pos, int w, int h) {
            _location = pos;
            _width = w;
            _height = h;
        }

        public Rect _location;
        public int _width;
        public int _height;

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            Spirit spirit = new Spirit();
            spirit.setBitmap(loadedImage);
            // Moves from the start point to the end point over 500 ms, at the reduced size.
            spirit.translate(new PointF(_location.left, _location.top),
                    new PointF(_location.right, _location.bottom));
            spirit.setDuration(500);
            spirit.setSize(_width, _height);

            // Asks the view for smooth frames, adds the sprite, then starts drawing.
            LoadGiftController.this._spiritView.requireSmoothRenderFrame();
            LoadGiftController.this._spiritView.addSpirit(spirit);
            LoadGiftController.this._spiritView.start();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    }
}

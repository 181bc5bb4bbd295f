/*
 * Runs the mount panel: a ViewStub inflated on the first showMount, slid in and out by
 * translationY animators, with a ViewPager holding a my-mounts tab and a shop tab filled through
 * MountViewAdapter. Mount data is requested from MountInfoGetter each time the slide-in ends, and
 * its callbacks refresh the pager, the balance text and the send or recharge buttons. Bus events
 * update the balance, hide the panel, choose a mount or switch tabs, and mount entrance events are
 * forwarded to the MountEntranceMgr singleton. mShow holds the requested shown state, while the
 * root's visibility holds what is actually on screen, and the two differ during the slide-out.
 */
package rc.letshow.ui.liveroom.mount;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

import rc.letshow.AppApplication;
import rc.letshow.Configure;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.services.ApiCore;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.BaseController;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.PayActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.component.CategoryPagerIndicator;
import rc.letshow.ui.component.ChooseMountCountView;
import rc.letshow.util.TipHelper;

public class MountController extends BaseController implements CategoryPagerIndicator.OnIndexChangeListener,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, MountInfoGetter.OnMountRequestListener {

    private static final String TAG = MountController.class.getSimpleName();
    private RadioButton mMyMountRb;
    private RadioButton mMountShopRb;
    private ViewPager mPager;
    private TextView mNumText;
    private TextView mMoneyNum;
    private Button mSendBtn;
    private Button mBuyBtn;
    private PopupWindow mPopupWindow;
    private ImageView mIndicatorIv;
    /**
     * Set and cleared by showMount, hideMount and the HIDE_FLOAT_LAYER event; the slide-out end
     * listener reads it to decide whether to hide the root.
     */
    private volatile boolean mShow;
    private ViewStub mStub;
    private View mRoot;

    private ApiCore mApiCore;
    private MountInfoGetter mMountGetter;
    private CategoryPagerIndicator mIndicator;
    private MountViewAdapter mAdapter;
    private ObjectAnimator mInAnimator;
    private ObjectAnimator mOutAnimator;
    private FragmentActivity mMountActivity;
    private AppApplication mAppContext;
    private View mSendBar;
    private View mSeparateLine;

    private final static int MY_MOUNT = 0;
    private final static int MOUNT_SHOP = 1;
    /**
     * Tab index, 0 for my mounts or 1 for the shop; MOUNT_TAB_SWITCH toggles it with (mState + 1)
     * % 2, so 0 becomes 1 and 1 becomes 0.
     */
    private int mState = MY_MOUNT;

    private ChooseMountCountView mChooseCountView;
    private View mEnterLayout;
    private MountEntranceMgr mEntranceMgr;

    public MountController(ViewStub stub, FragmentActivity activity) {
        bus.register(this);
        mApiCore = WidgetApp.getInstance().getApiCore();
        mMountGetter = new MountInfoGetter();
        mMountGetter.setOnMountRequestListener(this);
        mMountActivity = activity;
        mStub = stub;
        View enterlayout = activity.findViewById(R.id.live_mount_layout);
        // Must run before the popup is built, because it creates mChooseCountView, whose list view
        // becomes the popup content.
        initEnterLayout(enterlayout);

        mAppContext = AppApplication.getContext();
        View layoutView = mChooseCountView.getListView();
        // The fourth argument makes the popup focusable, so it takes key input while shown.
        mPopupWindow = new PopupWindow(layoutView,
                mAppContext.getResources().getDimensionPixelSize(R.dimen.popup_gift_count_width),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set because older platform versions need one before outside
        // touches and back dismiss a PopupWindow.
        mPopupWindow.setBackgroundDrawable(mAppContext.getResources().getDrawable(R.drawable.translate_drawable));
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                changeWhenDismiss();
            }
        });
    }

    private void initEnterLayout(View view) {
        mChooseCountView = new ChooseMountCountView(view.getContext());
        mEnterLayout = view;
        mEntranceMgr = MountEntranceMgr.getInstance();
        mEntranceMgr.init(AppApplication.getContext(), view);

        mChooseCountView.setSelectChangeListener(new ChooseMountCountView.OnSelectChangeListener() {
            @Override
            public void onSelectChange(int idx, int select, String showText) {
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
                // mNumText is null until the panel is first inflated, so a selection made earlier
                // only dismisses the popup.
                if (mNumText != null) {
                    mNumText.setText(showText);
                    mIndicatorIv.setImageResource(R.drawable.gift_arrow_up);
                }
            }
        });

        mChooseCountView.setSelectIdx(0);
    }

    public void chooseChange(int id) {
        // An owned mount shows the renew label and one not owned shows buy; either way the send
        // button replaces the recharge button that onBuyResult may have shown.
        boolean isOwn = mMountGetter.isMyMountContains(id);
        if (isOwn) {
            mSendBtn.setText(R.string.renew);
        }else {
            mSendBtn.setText(R.string.buy);
        }
        mSendBtn.setVisibility(View.VISIBLE);
        mBuyBtn.setVisibility(View.INVISIBLE);
    }

    public void showMount() {
        // Repeated calls while already shown do nothing, so the bus event and the animation are
        // not doubled.
        if(!mShow) {
            mShow = true;
            if (mRoot == null) {
                mRoot = mStub.inflate();
                initViews();
            }else {
                mRoot.setVisibility(View.VISIBLE);
            }

            if (mOutAnimator != null) {
                // Cancelling a running slide-out ends it while mShow is already true, so its end
                // listener leaves the root visible.
                mOutAnimator.cancel();
            }
            startInAnimation();
            bus.post(new ShowEvent(ShowEvent.FLOAT_LAYER_SHOW, null));
        }
    }

    private void initViews() {
        mMyMountRb = (RadioButton) mRoot.findViewById(R.id.radio_my_mount);
        mMountShopRb = (RadioButton) mRoot.findViewById(R.id.radio_mount_market);

        mMyMountRb.setBackground(getStateListDrawable(R.drawable.more_tab_chosen_bg));
        mMountShopRb.setBackground(getStateListDrawable(R.drawable.more_tab_chosen_bg));

        mMyMountRb.setOnCheckedChangeListener(this);
        mMountShopRb.setOnCheckedChangeListener(this);

        mPager = ((ViewPager) mRoot.findViewById(R.id.mount_all_viewpager));
        mNumText = ((TextView) mRoot.findViewById(R.id.gift_market_send_txt));
        mRoot.findViewById(R.id.gift_market_send_count).setOnClickListener(this);
        mRoot.findViewById(R.id.market_buy_btn).setOnClickListener(this);
        mSendBtn = ((Button)mRoot.findViewById(R.id.market_send_btn));
        mBuyBtn = ((Button)mRoot.findViewById(R.id.market_buy_btn));
        mIndicatorIv = (ImageView) mRoot.findViewById(R.id.gift_market_send_img);
        mSendBar = mRoot.findViewById(R.id.market_send_bar);
        mMoneyNum = (TextView) mRoot.findViewById(R.id.money_count);
        mSendBar.findViewById(R.id.market_send_btn).setOnClickListener(this);
        mSeparateLine = mRoot.findViewById(R.id.separate_line);

        CategoryPagerIndicator pagerIndicator = ((CategoryPagerIndicator) mRoot.findViewById(R.id.mount_indicator));
        pagerIndicator.setNormalIcon(R.drawable.mount_indicator_normal);
        pagerIndicator.setChosenIcon(R.drawable.mount_indicator_chosen);

        MountViewAdapter adapter = new MountViewAdapter(mMountActivity.getSupportFragmentManager(),
                mMountGetter.getMyMounts(), mMountGetter.getShopMounts());
        mPager.setAdapter(adapter);
        mAdapter = adapter;
        adapter.setMountController(this);

        mNumText.setText(mChooseCountView.getDisplayName(0));
        updateCoinBalance();
        pagerIndicator.setViewPager(mPager, 0);
        pagerIndicator.setOnIndexChangeListener(this);
        mIndicator = pagerIndicator;

        tabChange(MY_MOUNT, false);
    }
    private Drawable getStateListDrawable(int pressedId) {

        // The empty state set matches every state, so it has to be added after the checked state
        // or it would always win.
        StateListDrawable drawable	= new StateListDrawable();
        drawable.addState(new int[]{ android.R.attr.state_checked },
                AppApplication.getContext().getResources().getDrawable(pressedId));
        drawable.addState(new int[]{}, new ColorDrawable(0));

        return drawable;
    }

    private void startInAnimation() {
        if (mInAnimator != null) {
            mInAnimator.start();
        } else {
            // A freshly inflated root may not be measured yet and report 0, so the parent's height
            // is used as the starting offset instead.
            final int rootH = mRoot.getMeasuredHeight();
            int height = rootH;
            if (rootH == 0) {
                ViewGroup vp = (ViewGroup) mRoot.getParent();
                // Without a parent, no animator is created and the next call tries again.
                if (vp == null)
                    return;
                height = vp.getMeasuredHeight();
            }
            ViewHelper.setTranslationY(mRoot, height);
            mInAnimator = ObjectAnimator.ofFloat(mRoot, "translationY", 0);
            mInAnimator.setDuration(300);
            mInAnimator.start();
            // The animator is reused by later calls, so this listener stays attached and mount
            // data is requested again at the end of each slide-in.
            mInAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mMountGetter.request(mApiCore.getLoginApi().getTokenInfo());
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    public boolean handleBack() {
        if (isRootShowing()) {
            hideMount();
            return true;
        }
        return false;
    }

    public void onEventMainThread(EventData event) {
        switch (event.type) {
            case ShowEvent.B_MOUNT_ENTRANCE:
                LogUtil.d(TAG, "BBEnterChannel, mEnterLayout");
                // Entrances are forwarded only when the configuration enables mount animation and
                // the event carries data.
                if (Configure.ins().isEnableLiveMountAnimation() && event.data != null) {
                    mEntranceMgr.entranceMount((rc.letshow.api.model.MountInfo) event.data);
                }
                break;
        }
    }

    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            case ShowEvent.ON_BALANCE_CHANGE:
                // Before the panel is inflated updateCoinBalance does nothing; initViews fills the
                // balance when it runs.
                updateCoinBalance();
                break;
            case ShowEvent.HIDE_FLOAT_LAYER_ANI:
                if (isRootShowing()) {
                    hideMount();
                }
                break;
            // Immediate hide with no animation; mShow is reset here too, so the next showMount
            // shows the panel again.
            case ShowEvent.HIDE_FLOAT_LAYER:
                if (isRootShowing()) {
                    mRoot.setVisibility(View.GONE);
                    mShow = false;
                }
                break;

            case ShowEvent.CHOOSE_MOUNT:
                // event.data must be an Integer mount id for this cast and unboxing.
                int id = (Integer) event.data;
                mMountGetter.chooseMount(id, mApiCore.getLoginApi().getTokenInfo());
                break;
            case ShowEvent.MOUNT_TAB_SWITCH:
                tabChange((mState + 1) % 2, true);
                break;
        }
    }

    private void updateCoinBalance() {
        // mMoneyNum is null until the panel is inflated.
        if (mMoneyNum != null) {
            long coin = UserInfoManager.getInstance().getMyInfo().getCoin();
            mMoneyNum.setText("" + coin);
        }
    }

    private boolean isRootShowing() {
        return mRoot != null && mRoot.getVisibility() == View.VISIBLE;
    }

    private void changeWhenDismiss() {
        mIndicatorIv.setImageResource(R.drawable.gift_arrow_up);
    }

    public boolean isMountShow() {
        return isRootShowing();
    }

    public void hideMount() {
        // Only a panel marked shown starts the slide-out; mShow is cleared first so the end
        // listener hides the root.
        if(mShow) {
            mShow = false;
            startOutAnimation();
        }
    }
    private void startOutAnimation() {
        if (mOutAnimator != null) {
            mOutAnimator.start();
        } else {
            final int height = mRoot.getMeasuredHeight();
            // If the root has not been measured, no slide-out runs and no animator is created, so
            // the root is left as it is.
            if (height == 0)
                return;
            mOutAnimator = ObjectAnimator.ofFloat(mRoot, "translationY", height);
            mOutAnimator.setDuration(300);
            mOutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Checks mShow because showMount may have been called during the slide-out, in
                    // which case the root must stay visible.
                    if (!mShow) {
                        mRoot.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            mOutAnimator.start();
        }
    }

    private void tabChange(int position, boolean changePager) {
        mState = position;
        switch (position) {
            case MY_MOUNT:
                // The my-mounts tab hides the send bar and separator, and the shop tab shows them.
                mSendBar.setVisibility(View.GONE);
                mSeparateLine.setVisibility(View.GONE);
                // setChecked fires onCheckedChanged when the state changes, which re-enters
                // tabChange with changePager false before this call's own setCurrentItem runs; a
                // button that is already checked fires nothing.
                mMyMountRb.setChecked(true);
                break;
            case MOUNT_SHOP:
                mSendBar.setVisibility(View.VISIBLE);
                mSeparateLine.setVisibility(View.VISIBLE);
                mMountShopRb.setChecked(true);
                break;
        }
        // The adapter maps the tab index to a pager page; changePager selects a smooth scroll.
        mPager.setCurrentItem(mAdapter.getIndexItem(position), changePager);
    }

    @Override
    public void changed(int index) {
        // The indicator's index is used directly as the tab state, 0 or 1.
        tabChange(index, true);
    }

    private void popUpCountWindow(View v) {
        // A second tap on the count control closes the popup and restores the up arrow.
        if (mPopupWindow.isShowing()) {
            changeWhenDismiss();
            mPopupWindow.dismiss();
        } else {
            int width = v.getMeasuredWidth();
            // The popup is resized to the anchor's measured width so it lines up with the count
            // control.
            if (width != mPopupWindow.getWidth())
                mPopupWindow.setWidth(width);
            int offsetY = (int) mAppContext.getResources().getDimension(R.dimen.popup_gift_count_offset_y);
            mPopupWindow.showAsDropDown(v, 0, offsetY);
            mIndicatorIv.setImageResource(R.drawable.gift_arrow_down);
        }
    }

    private void buyMount() {
        MountInfo info = MountPagerItemAdapter.getMountInfo();
        // A null selection shows a choose-a-mount tip and no request is sent.
        if (info == null) {
            TipHelper.showShort(mAppContext.getResources().getString(R.string.choose_one_mount), Gravity.CENTER);
            return;
        }
        int num = mChooseCountView.getSelect();
        // A count of zero or less shows a choose-count tip instead of buying.
        if (num <= 0) {
            TipHelper.showShort(mAppContext.getResources().getString(R.string.choose_mount_count), Gravity.CENTER);
        } else
            mMountGetter.buyMount(info.id, num, mApiCore.getLoginApi().getTokenInfo());
    }

    public void gc() {
        // Only unregisters from the bus and drops the context and API references; views, animators
        // and the popup are left as they are.
        bus.unregister(this);
        mAppContext = null;
        mApiCore = null;
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.gift_market_send_count:
                popUpCountWindow(v);
                break;
            case R.id.market_send_btn:
                buyMount();
                break;
            case R.id.market_buy_btn:
                // The pay screen is opened only when the login check returns false.
                if(!LoginController.getInstance().checkFbOrGuestLogin(true, mMountActivity)) {
                    i = new Intent(mMountActivity, PayActivity.class);
                    mMountActivity.startActivity(i);
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each radio button fires for both checking and unchecking, so only the checked one
        // switches the tab.
        if (buttonView == mMyMountRb && isChecked)
            tabChange(MY_MOUNT, false);
        else if (buttonView == mMountShopRb && isChecked) {
            tabChange(MOUNT_SHOP, false);
        }
    }

    @Override
    public void onMountRequest(ArrayList<MountInfo> myMounts, ArrayList<MountInfo> mountShop) {
        // Puts the fresh lists in the adapter, refreshes the indicator and moves the pager back to
        // the page for the current tab.
        mAdapter.setData(myMounts, mountShop);
        mIndicator.notifyDataSetChanged();
        mPager.setCurrentItem(mAdapter.getIndexItem(mState));
        mIndicator.setCurrentItem(0);
    }

    @Override
    public void onBuyResult(int balance, String tip, boolean isNoMoney, ArrayList<MountInfo> myMounts) {
        TipHelper.showShort(tip, Gravity.CENTER);
        // A balance of 0 or more is shown as the new coin count; a negative balance together with
        // isNoMoney swaps the send button for the recharge button.
        if(balance >= 0) {
            mMoneyNum.setText(String.valueOf(balance));
        } else {
            if(isNoMoney) {
                mSendBtn.setVisibility(View.INVISIBLE);
                mBuyBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onChooseResult(int id, int chosen, String tip){
        TipHelper.showShort(tip, Gravity.CENTER);
    }
}

/*
 * Runs a one-to-one chat screen. It wires the input field, the send buttons, the message list and
 * a paged emoji grid under a HoldLinearLayout root, and swaps the lower area between the soft
 * keyboard and the emoji page. The constructor finds views, builds the face pages, and registers a
 * date-change receiver and the event bus; gc() releases the receiver, the bus and the helper's
 * adapter registration. The message adapter is created at once if the uid's history is already
 * loaded, otherwise when a B_LOAD_CHAT_HIS_OVER event for that uid arrives.
 * SoftKeyboardStateHelper callbacks keep mSoftKeyboardOpened current and size the emoji page to
 * the measured keyboard height.
 */
package rc.letshow.ui.im.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.face.FaceInfo;
import rc.letshow.api.model.face.FaceList;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.BaseController;
import rc.letshow.controller.LoginController;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.FaceAdapter;
import rc.letshow.ui.adapter.FaceViewPagerAdapter;
import rc.letshow.ui.component.HoldLinearLayout;
import rc.letshow.ui.im.adapter.ChatAdapter;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.ui.im.utils.ChatMsgHelper;
import rc.letshow.ui.im.utils.ChatRecordHelper;
import rc.letshow.ui.im.utils.DrawableUtils;
import rc.letshow.util.SoftKeyboardStateHelper;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;

/**
 * Acts as its own listener for face-grid taps, keyboard open/close, button clicks and emoji pager
 * page changes.
 */
public class ChatController extends BaseController implements HoldLinearLayout.OnEmojiChangedListener, AdapterView.OnItemClickListener, SoftKeyboardStateHelper.SoftKeyboardStateListener, View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Columns per face grid; updateEmojiPageSize uses its own literal 7 for the same count.
     */
    public static final int                         FACE_COLUMNS                    = 7;
    /**
     * Maximum input length in chars; onTextChanged cuts longer text back to this.
     */
    public static final int                         LIMITE_WORDS                    = 2000;

    /**
     * Set true and false only by the keyboard callbacks; isInInputMode reports it.
     */
    private boolean mSoftKeyboardOpened = false;
    /**
     * Set when switching from keyboard to emoji, so that the next onSoftKeyboardClosed leaves the
     * emoji page visible instead of hiding it.
     */
    private boolean mShouldShowEmojiView = false;
    /**
     * Last keyboard height in px, raised to at least the default keyboard height once sizing runs.
     */
    private int     mKeyboardHeight;
    /**
     * Becomes true after the first sizing, so showEmojiPage stops forcing the default height.
     */
    private boolean mHasMeasure = false;

    private EditText              mInputEdit;
    private HoldLinearLayout      mRootView;
    private Context               mContext;
    private Button                mSendBtn;
    private ListView              mChatListView;

    private View              mEmojiBtn;
    private Button            mChangeKeyBtn;
    private Button            mSendEmojiBtn;
    private SoftKeyboardStateHelper     mSoftKeyboardStateHelper;
    private ViewPager               mVpEmojiFace;
    private ChatAdapter mChatAdapter;
    private ChatMsgHelper           mMsgHelper;
    private int                     mUid;
    private View                    mEmojiPageLayout;
    private ArrayList<ImageView>    m_arrDotView;
    private LinearLayout            mDotBar;
    private ArrayList<View>         m_arrFacePageView;
    /**
     * Pixel size passed to Util.getSysFace for each inserted face span, read from cxFace and
     * cyFace.
     */
    private int                     mFaceX;
    private int                     mFaceY;
    private FaceList               m_faceList;
    private String                        mName;
    private static final String     TAG                     = ChatController.class.getSimpleName();

    /**
     * The root must be a HoldLinearLayout because of the cast. Both the date receiver and the bus
     * registration stay active until gc().
     */
    public ChatController(Context context, View root, int uid, String name) {
        mRootView    = (HoldLinearLayout) root;
        mContext     = context;
        mMsgHelper   = ChatMsgHelper.getInstance();
        mUid         = uid;
        mName        = name;
        init(root);
        IntentFilter dateTimeFilter = new IntentFilter();
        dateTimeFilter.addAction(Intent.ACTION_DATE_CHANGED);
        context.registerReceiver(mDateTimeReceiver, dateTimeFilter);
        bus.register(this);
    }

    private void init(View view) {

        mEmojiPageLayout = view.findViewById(R.id.emoji_layout);
        mInputEdit       = (EditText) view.findViewById(R.id.inputField);
        mChatListView    = (ListView) view.findViewById(R.id.im_chat_listview);
        // With history not yet loaded, mChatAdapter stays null until onEventMainThread builds it.
        if(mMsgHelper.isLoadedRecord(mUid)) {
            mChatAdapter = new ChatAdapter(mMsgHelper.getChatListByUid(mUid), mUid, mName);
            mMsgHelper.registerAdapter(mChatAdapter, mUid);
            mChatListView.setAdapter(mChatAdapter);
        }

        mChatListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A touch on the list collapses both the emoji page and the keyboard; returning
                // false still lets the list scroll.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    hideEmojiPage();
                    hideInputPanel();
                }
                return false;
            }
        });
        // init rootview with emoji key
        mRootView.setOnEmojiChangedListener(this);
        view.getRootView().setBackgroundColor(mContext.getResources().getColor(R.color.live_emoji_bg_color));

        mVpEmojiFace = (ViewPager) view.findViewById(R.id.chat_vpFace);
        mDotBar      = (LinearLayout)view.findViewById(R.id.chat_dotbar);
        mChangeKeyBtn = (Button) view.findViewById(R.id.chat_change_keyboard_btn);
        mSendEmojiBtn   = (Button) view.findViewById(R.id.chat_send_emoji_btn);
        mSendBtn     = (Button) view.findViewById(R.id.live_chat_send_msg);
        mSendBtn.setOnClickListener(this);
        Resources res = mContext.getResources();
        int pressColor = res.getColor(R.color.chat_btn_pressed_color);
        mChangeKeyBtn.setBackground(DrawableUtils.getStateListDrawable(0, pressColor));
        mSendEmojiBtn.setBackground(DrawableUtils.getStateListDrawable(0, pressColor));

        // enable soft keyboard function
        mSoftKeyboardStateHelper = new SoftKeyboardStateHelper(view.getRootView());

        mEmojiBtn = view.findViewById(R.id.emojiBtn);

        mEmojiBtn.setOnClickListener(this);
        mChangeKeyBtn.setOnClickListener(this);
        mSendEmojiBtn.setOnClickListener(this);

        mInputEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On release, the keyboard is requested and the root is told to move from emoji to
                // keyboard; returning false keeps normal cursor placement.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showInputPanel();
                    mRootView.setEnableEmojiToKeyboard();
                }
                return false;
            }
        });

        mInputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, final int start, final int before, final int count) {
                // For example, pasting 10 chars at position 1995 into 1995 chars gives 2005: text
                // is cut to 2000 and, since 2005 is not under 2000, the cursor goes to 2000.
                // setText fires this watcher again with 2000 chars, and that pass runs
                // textChanged.
                if (s.length() > LIMITE_WORDS) {// too long
                    mInputEdit.setText(s.subSequence(0, LIMITE_WORDS));
                    if (start + count < LIMITE_WORDS) {
                        mInputEdit.setSelection(start + count);
                    } else {
                        mInputEdit.setSelection(LIMITE_WORDS);
                    }
                    return;
                }
                textChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean bDone = false;
                // Only the IME send action is consumed; it sends without the login check that the
                // send buttons apply.
                if (actionId == EditorInfo.IME_ACTION_SEND) {//   send directly
                    sendMessage();
                    bDone = true;
                }
                return bDone;
            }
        });

        // Must run after the send buttons and input field are found, since textChanged uses them.
        initData();

    }

    /**
     * Builds one GridView per face page, each with its own FaceAdapter and this controller as tap
     * listener, hands the list to the pager and then builds one dot per page. Needs m_faceList,
     * set in initData.
     */
    private void initFaceBar() {
        m_arrFacePageView = new ArrayList<View>();

        for (int i = 0; i < m_faceList.getPageCount(); i++) {
            GridView gridView = new GridView(mContext);
            List<FaceInfo> arrPageFace = m_faceList.getFacePage(i);

            FaceAdapter  face_adapter = new FaceAdapter(mContext, arrPageFace);
            gridView.setAdapter(face_adapter);
            gridView.setOnItemClickListener(this);
            gridView.setNumColumns(FACE_COLUMNS);
            gridView.setBackgroundColor(Color.TRANSPARENT);
            gridView.setVerticalSpacing(1);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setCacheColorHint(0);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            gridView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            gridView.setGravity(Gravity.CENTER);
            m_arrFacePageView.add(gridView);
        }

        FaceViewPagerAdapter facePagerAdapter = new FaceViewPagerAdapter(m_arrFacePageView);
        mVpEmojiFace.setAdapter(facePagerAdapter);
        mVpEmojiFace.setOnPageChangeListener(this);

        initDotBar();
    }

    /**
     * The delete item replays a DEL key press on the input, so it deletes like the keyboard key.
     * Any other face is inserted as a span at the selection start, and a null span is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        GridView grid = (GridView) parent;
        FaceInfo faceInfo = (FaceInfo) (grid.getItemAtPosition(position));
        if (faceInfo.m_nResId == R.drawable.delete_button_drawable) {
            KeyEvent deleteKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            mInputEdit.onKeyDown(KeyEvent.KEYCODE_DEL, deleteKeyEvent);
        } else {
            mInputEdit.requestFocus();
            int nIndex = mInputEdit.getSelectionStart();
            SpannableString spanStr = Util.getSysFace(mContext, faceInfo, mFaceX, mFaceY);
            if (spanStr != null) {
                mInputEdit.getText().insert(nIndex, spanStr);

            }
        }
    }

    /**
     * One indicator per face page, the first marked checked; with no pages the bar stays empty.
     */
    private void initDotBar() {
        m_arrDotView = new ArrayList<ImageView>();

        for (int i = 0; i < m_arrFacePageView.size(); i++) {
            ImageView imgView = new ImageView(mContext);
            imgView.setBackgroundResource(R.drawable.common_indicator_nor);
            LinearLayout.LayoutParams paramsDot = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            paramsDot.leftMargin = (int)mContext.getResources().getDimension(R.dimen.dotLeftMargin);
            paramsDot.rightMargin = (int)mContext.getResources().getDimension(R.dimen.dotRightMargin);
            mDotBar.addView(imgView,paramsDot);

            m_arrDotView.add(imgView);
        }
        if (m_arrDotView.size() > 0) {
            m_arrDotView.get(0).setBackgroundResource(R.drawable.common_indicator_checked);
        }
    }

    /**
     * Face size and the face list must be read before initFaceBar; the final textChanged sets the
     * initial button state, with the send button disabled while the field is empty.
     */
    private void initData() {

        mFaceX = (int)mContext.getResources().getDimension(R.dimen.cxFace);
        mFaceY = (int)mContext.getResources().getDimension(R.dimen.cyFace);
        m_faceList = AppData.getInstance().getClientData().getFaceList();
        initFaceBar();
        textChanged(mInputEdit.getText());
    }

    /**
     * Rebuilds the adapter once the history for this uid has loaded, registers it with the helper
     * and scrolls to the newest message. e.data is cast to Integer as the uid, and events for
     * other uids are ignored.
     */
    public void onEventMainThread(ShowEvent e) {
        if (e.type == ShowEvent.B_LOAD_CHAT_HIS_OVER) {
            LogUtil.d("ChatController", "type %d, uid %d", e.type, (Integer) e.data);
            if (((Integer) e.data).intValue() == mUid) {
                switch (e.type) {
                    case ShowEvent.B_LOAD_CHAT_HIS_OVER:
                        mChatAdapter = new ChatAdapter(mMsgHelper.getChatListByUid(mUid), mUid, mName);
                        mMsgHelper.registerAdapter(mChatAdapter, mUid);
                        mChatListView.setAdapter(mChatAdapter);
                        scrollToBottom();
                        break;
                }
            }
        }
    }

    /**
     * When the date changes, the record helper rechecks chat times for this uid and the list
     * refreshes if an adapter exists yet.
     */
    private BroadcastReceiver mDateTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            LogUtil.d(TAG, "onReceiver:" + mDateTimeReceiver);
            ChatRecordHelper.getInstance().checkChatInfoTimes(mUid);
            if (mChatAdapter != null) {
                mChatAdapter.notifyChange();
            }
        }
    };

    /**
     * Empty text disables the send button and greys the emoji-page send text; any text enables and
     * turns it orange. The emoji send button is only recoloured, never disabled.
     */
    public void textChanged(CharSequence text) {

        if (text == null || text.length() == 0) {
            mSendEmojiBtn.setTextColor(mContext.getResources().getColor(R.color.light_gray));
            mSendBtn.setEnabled(false);
        } else {
            mSendBtn.setEnabled(true);
            mSendEmojiBtn.setTextColor(mContext.getResources().getColor(R.color.orange));
        }
    }

    /**
     * Empty input only shows a tip. Otherwise a type-1 ChatInfo carrying uid, name and text goes
     * to the helper, and clearing the field fires the watcher, which disables send again.
     */
    public void sendMessage() {
        CharSequence content = mInputEdit.getText();
        if(content == null || content.length() == 0) {
            TipHelper.showShort(R.string.input_empty);
        } else {
            ChatInfo info = new ChatInfo();
            info.type     = 1;
            info.uid      = mUid;
            info.name     = mName;
            info.content  = content.toString();
            mMsgHelper.sendMsg(info);
            mInputEdit.setText("");
        }
    }

    /**
     * Adds the keyboard listener before requesting the keyboard, so the open and close callbacks
     * reach this controller.
     */
    private void showInputPanel() {
        mInputEdit.requestFocus();
        mInputEdit.setCursorVisible(true);
        mSoftKeyboardStateHelper.addSoftKeyboardStateListener(this);
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(mInputEdit, InputMethodManager.SHOW_FORCED);
    }

    public void hideInputPanel() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
    }

    public boolean isInInputMode(){
        return mSoftKeyboardOpened;
    }

    /**
     * Three cases: emoji page visible leads to the keyboard; keyboard open sets
     * mShouldShowEmojiView, hides the keyboard and tells the root to move to emoji; neither shows
     * the emoji page directly.
     */
    private void inputEmojiSwitch() {
        int visibility = mEmojiPageLayout.getVisibility();
        boolean showFlag = visibility == View.VISIBLE;
        if (showFlag) {
            mRootView.setEnableEmojiToKeyboard();
            showInputPanel();
        } else if (mSoftKeyboardOpened) {
            mShouldShowEmojiView = true;
            hideInputPanel();
            mRootView.setEnableKeyboardToEmoji();
        } else {
            textChanged(mInputEdit.getText());
            showEmojiPage();
        }
    }

    /**
     * Teardown for the screen. The keyboard listener is removed only if the keyboard is open, and
     * mMsgHelper is nulled here, so call this once and send nothing after.
     */
    public void gc() {
        LogUtil.d("chatcontroller", "gc");
        if (mSoftKeyboardStateHelper != null && mSoftKeyboardStateHelper.isSoftKeyboardOpened()) {
            LogUtil.d("chatcontroller", "go hideInputPanel");
            hideInputPanel();
            mSoftKeyboardStateHelper.removeSoftKeyboardStateListener(this);
            mSoftKeyboardStateHelper = null;
        }
        mMsgHelper.unregisterAdapter(mUid);
        mMsgHelper = null;
        mContext.unregisterReceiver(mDateTimeReceiver);
        bus.unregister(this);
    }

    @Override
    public void hideEmojiPage() {
        mEmojiPageLayout.setVisibility(View.GONE);
    }

    /**
     * Before any measurement the page gets the default keyboard height; after that the measured
     * size is kept.
     */
    @Override
    public void showEmojiPage() {
        int defaultKeyboardH = (int)mContext.getResources().getDimension(R.dimen.default_keyboard_height);
        if (!mHasMeasure) {
            updateEmojiPageSize(defaultKeyboardH);
        }
        mEmojiPageLayout.setVisibility(View.VISIBLE);
    }

    public void scrollToBottom(){
        if(mChatListView != null && mChatAdapter != null && mChatAdapter.getCount() > 0){
            mChatListView.setSelection(mChatAdapter.getCount() - 1);
        }
    }

    /**
     * The emoji page is hidden while typing, and resizing runs only when the reported height
     * differs from the last one.
     */
    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        mSoftKeyboardOpened = true;
        hideEmojiPage();
        mInputEdit.setCursorVisible(true);
        if (keyboardHeightInPx != mKeyboardHeight) {
            mKeyboardHeight = keyboardHeightInPx;
            updateEmojiPageSize();
        }
    }

    /**
     * For example, a measured 300 px with a default of 500 px is raised to 500 px before sizing.
     */
    void updateEmojiPageSize() {
        int defaultKeyboardH = mContext.getResources().getDimensionPixelSize(R.dimen.default_keyboard_height);
        if (mKeyboardHeight < defaultKeyboardH) {
            mKeyboardHeight = defaultKeyboardH;
        }
        updateEmojiPageSize(mKeyboardHeight);
    }

    /**
     * For example, height 800, chat_left_height 100 and 20 faces per page give ceil(20/7) = 3
     * rows, so each cell is 700/3 = 233 px high. Children get 223 px, and a 1080 px screen gives
     * cells 154 px wide.
     */
    private void updateEmojiPageSize(int keyHeightValue) {
        ViewGroup.LayoutParams p = mEmojiPageLayout.getLayoutParams();
        p.height = keyHeightValue;
        mEmojiPageLayout.setLayoutParams(p);

        int cWidth = Util.screenWidth / 7;
        int cHeight = (int) ((keyHeightValue - mContext.getResources().getDimensionPixelSize(R.dimen.chat_left_height)) / Math.ceil(m_faceList.m_nFaceCntOfOnePage * 1.0 / 7.0));

        for (View gridview : m_arrFacePageView) {
            FaceAdapter faceAdapter = (FaceAdapter) ((AbsListView) gridview).getAdapter();
            faceAdapter.setChildSize(cWidth, cHeight - 10);
        }
        mHasMeasure = true;
    }

    /**
     * The pending flag is consumed once, keeping the emoji page open only for the
     * keyboard-to-emoji switch. Removing the listener here means showInputPanel must add it again.
     */
    @Override
    public void onSoftKeyboardClosed() {
        mSoftKeyboardOpened = false;
        if (mShouldShowEmojiView) {
            mShouldShowEmojiView = false;
        } else {
            hideEmojiPage();
        }
        mInputEdit.setCursorVisible(false);
        mSoftKeyboardStateHelper.removeSoftKeyboardStateListener(this);
    }

    /**
     * Emoji and change-keyboard buttons both toggle the input mode. Sending proceeds only when
     * checkFbOrGuestLogin(true, mContext) returns false.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_chat_listview:
                LogUtil.d(TAG, "im_chat_listview click");
                break;
            case R.id.emojiBtn:
            case R.id.chat_change_keyboard_btn:
                inputEmojiSwitch();
                break;
            case R.id.live_chat_send_msg:
            case R.id.chat_send_emoji_btn:
                if (!LoginController.getInstance().checkFbOrGuestLogin(true, mContext)) {
                    sendMessage();
                }
                break;
            case R.id.chat_inputField:
                showInputPanel();
                break;
        }
    }

    /**
     * Marks only the dot at index as checked and resets all the others.
     */
    @Override
    public void onPageSelected(int index) {
        mVpEmojiFace.setCurrentItem(index);
        for (int i = 0; i < m_arrDotView.size(); i++)
        {
            if (index == i)
            {
                m_arrDotView.get(i).setBackgroundResource(R.drawable.common_indicator_checked);
            }
            else
            {
                m_arrDotView.get(i).setBackgroundResource(R.drawable.common_indicator_nor);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

/*
 * Drives the live-room chat input: a text field capped at 2000 characters, a paged emoji grid that
 * takes the soft keyboard's place, and sending of the typed message. init wires the views and
 * listeners and builds one grid page per page of the app's face list. SoftKeyboardStateHelper
 * callbacks keep mSoftKeyboardOpened current and hide or resize the emoji panel, while
 * HoldLinearLayout is told which switch, keyboard to emoji or back, is coming. Sending doubles
 * slashes outside emoji spans, URL-encodes the text and passes it to _clientApi.PSendText.
 * Entering and leaving chat are announced as ClientEvent and UIEvent posts on the inherited bus.
 */
package rc.letshow.ui.liveroom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import rc.letshow.AppData;
import rc.letshow.LifeCycle;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.api.model.face.FaceInfo;
import rc.letshow.api.model.face.FaceList;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.BaseController;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.FaceAdapter;
import rc.letshow.ui.adapter.FaceViewPagerAdapter;
import rc.letshow.ui.component.HoldLinearLayout;
import rc.letshow.ui.event.UIEvent;
import rc.letshow.ui.im.utils.DrawableUtils;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.SoftKeyboardStateHelper;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;

/**
 * Serves as its own listener for pager pages, emoji cell clicks, button clicks, keyboard open and
 * close, finger-up on the chat list and emoji show and hide calls, so every UI callback arrives at
 * this one object and shares its fields.
 */
public class InputViewController extends BaseController implements
        ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener,
        View.OnClickListener,
        SoftKeyboardStateHelper.SoftKeyboardStateListener,
        FbScrollListView.OnActionUpListener, HoldLinearLayout.OnEmojiChangedListener {

    public static final String TAG = "InputViewController";

    /**
     * Grid columns per emoji page; it also divides the screen width into cell width and the faces
     * per page into rows in updateEmojiPageSize.
     */
    public static final int FACE_COLUMNS = 7;

    /**
     * Maximum input length; onTextChanged cuts longer text back to this many characters.
     */
    public static final int LIMITE_WORDS = 2000;

    private Context mContext;

    private View mInputView;
    private EditText mInputEdit;
    private View mTempInputView;
    private ViewPager mVpEmojiFace;
    private LinearLayout mDotBar;
    private View mEmojiPageLayout;

    private FaceList m_faceList;
    private ArrayList<View> m_arrFacePageView;
    private ArrayList<ImageView> m_arrDotView;
    private ListView mChatListView;
    private BaseAdapter mChatAdapter;
    private Button mChangeKeyBtn;
    private Button mSendBtn;
    private Button mSendEmojiBtn;
    private View mEmojiBtn;
    /**
     * Pixel size of the emoji images inserted into the text, read from resources in initData.
     */
    private int mFaceX;
    private int mFaceY;
    /**
     * Last keyboard height reported by the helper, raised to at least the default keyboard height
     * before it sizes the emoji page.
     */
    private int mKeyboardHeight;

    private SoftKeyboardStateHelper mSoftKeyboardStateHelper;
    private HoldLinearLayout mHoldView;

    /**
     * Set only by the keyboard callbacks, not by the show and hide requests, so it lags a request
     * until the helper reports the change.
     */
    private boolean mSoftKeyboardOpened = false;
    /**
     * Set when switching from keyboard to emoji so the following keyboard-closed callback skips
     * hiding the emoji page; it is cleared again there.
     */
    private boolean mShouldShowEmojiView = false;

    private OnSendMsgListener mListener;

    /**
     * Gift exit waiting for the keyboard to finish closing; onSoftKeyboardClosed posts
     * B_EXIT_GIFT_CHAT and clears it.
     */
    private boolean mIsEnterGift = false;
    /**
     * True once the emoji page has a height; until then showEmojiPage sizes it with the default
     * keyboard height.
     */
    private boolean mHasMeasure = false;

    public InputViewController() {
        //加入生命周期的跟踪
        LifeCycle.Track(TAG, this);
    }

    /**
     * Must run before any other method. chatRootLayout must be a HoldLinearLayout holding the edit
     * field, emoji layout, chat list and buttons; input_layout is the collapsed bar shown outside
     * chat. The chat layout starts hidden.
     */
    public void init(Context context, View input_layout, View chatRootLayout) {
        mInputView = chatRootLayout;
        mHoldView = (HoldLinearLayout) chatRootLayout;
        mHoldView.setOnEmojiChangedListener(this);
        chatRootLayout.getRootView().setBackgroundColor(
                context.getResources().getColor(R.color.live_emoji_bg_color));
        mContext = context;
        mTempInputView = input_layout;
        mInputEdit = (EditText) chatRootLayout.findViewById(R.id.inputField);
        mEmojiPageLayout = chatRootLayout.findViewById(R.id.emoji_layout);

        // Cast to FbScrollListView for its finger-up callback, which leads to onUp and leaves
        // chat.
        FbScrollListView listView = (FbScrollListView) chatRootLayout
                .findViewById(R.id.chat_msg_list);
        listView.setOnActionUpListener(this);
        this.mChatListView = listView;
        chatRootLayout.setVisibility(View.GONE);
        input_layout.findViewById(R.id.chat_emojiBtn).setOnClickListener(this);
        View editView = input_layout.findViewById(R.id.chat_inputField);
        editView.setOnClickListener(this);

        mVpEmojiFace = (ViewPager) mEmojiPageLayout.findViewById(R.id.chat_vpFace);
        mDotBar = (LinearLayout) mEmojiPageLayout.findViewById(R.id.chat_dotbar);
        mChangeKeyBtn = (Button) mEmojiPageLayout.findViewById(R.id.chat_change_keyboard_btn);
        mSendEmojiBtn = (Button) mEmojiPageLayout.findViewById(R.id.chat_send_emoji_btn);

        mSendBtn = (Button) chatRootLayout.findViewById(R.id.live_chat_send_msg);
        mSendBtn.setOnClickListener(this);
        int pressedColor = mContext.getResources().getColor(R.color.chat_btn_pressed_color);
        // Both emoji-page buttons get a drawable using the pressed colour, built by
        // DrawableUtils.getStateListDrawable.
        mChangeKeyBtn.setBackground(DrawableUtils.getStateListDrawable(0, pressedColor));
        mSendEmojiBtn.setBackground(DrawableUtils.getStateListDrawable(0, pressedColor));

        // The helper watches the root view, but this controller registers itself only in
        // showInputPanel and unregisters when the keyboard closes.
        mSoftKeyboardStateHelper = new SoftKeyboardStateHelper(mInputView.getRootView());
        mEmojiBtn = chatRootLayout.findViewById(R.id.emojiBtn);
        mEmojiBtn.setOnClickListener(this);
        mChangeKeyBtn.setOnClickListener(this);
        mSendEmojiBtn.setOnClickListener(this);

        chatRootLayout.findViewById(R.id.room_gift_btn).setOnClickListener(this);

        // Returning false lets the EditText handle the touch as usual; on finger up it opens the
        // keyboard and tells the hold view the coming switch is emoji to keyboard.
        mInputEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showInputPanel();
                    mHoldView.setEnableEmojiToKeyboard();
                }
                return false;
            }
        });

        mInputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: pasting 10 characters at position 1995 into 1995 characters gives 2005;
                // the text is cut to 2000 and, since start + count is 2005, the cursor goes to
                // 2000. The setText call fires this watcher again with exactly 2000 characters,
                // which does not truncate again.
                if(s.length() > LIMITE_WORDS){
                    mInputEdit.setText(s.subSequence(0, LIMITE_WORDS));
                    if(start + count < LIMITE_WORDS){
                        mInputEdit.setSelection(start + count);
                    }else{
                        mInputEdit.setSelection(LIMITE_WORDS);
                    }
                }
                checkContentEmpty(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // The keyboard's send action goes through the same sendMessage and sendMsgOver
                // steps as the send buttons and consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    sendMsgOver();
                    handled = true;
                }
                return handled;
            }
        });

        initData();
    }

    /**
     * Tells the listener a send finished, then scrolls the chat list to its last row in a posted
     * Runnable so it runs after pending layout; the adapter is checked again inside because
     * exitChat can detach it meanwhile.
     */
    private void sendMsgOver() {
        if (mListener != null) {
            mListener.sendMsgOver();
        }

        if (mChatListView != null && mChatListView.getAdapter() != null) {
            mChatListView.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG, "mChatListView,setSelection");
                    if (mChatListView.getAdapter() != null) {
                        mChatListView.setSelection(mChatListView.getAdapter().getCount() - 1);
                    }
                }
            });
        }
    }

    /**
     * Untracks the controller; only while the keyboard is open does it also hide the keyboard,
     * unregister and drop the helper.
     */
    public void gc() {
        LifeCycle.UnTrack(this);
        if (mSoftKeyboardStateHelper != null && mSoftKeyboardStateHelper.isSoftKeyboardOpened()) {
            hideInputPanel();
            mSoftKeyboardStateHelper.removeSoftKeyboardStateListener(this);
            mSoftKeyboardStateHelper = null;
        }
    }

    public void setChatAdapter(BaseAdapter adapter) {
        mChatAdapter = adapter;
    }

    /**
     * Toggles only the collapsed input bar; hiding also asks the keyboard to close.
     */
    public void showInputView(boolean bShow) {
        if (!bShow) {
            hideInputPanel();
        }

        mTempInputView.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    public void setOnSendMsgListener(OnSendMsgListener listener) {
        this.mListener = listener;
    }

    /**
     * Registers for keyboard callbacks before forcing the keyboard up; onSoftKeyboardClosed
     * removes the registration, so each open needs this call again.
     */
    private void showInputPanel() {
        mInputEdit.requestFocus();
        mInputEdit.setCursorVisible(true);
        mSoftKeyboardStateHelper.addSoftKeyboardStateListener(this);
        InputMethodManager inputMethodManager = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(mInputEdit, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Uses the edit field's window token with flag 0; mSoftKeyboardOpened changes only once the
     * helper reports the close.
     */
    private void hideInputPanel() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
    }

    /**
     * Reflects the keyboard alone; an open emoji page with the keyboard closed does not count.
     */
    public boolean isInInputMode() {
        return mSoftKeyboardOpened;
    }

    /**
     * The emoji page takes priority: it is hidden and UIEvent 5006 with false is posted; only
     * otherwise is an open keyboard closed.
     */
    public void exitInputMode() {
        if (mEmojiPageLayout.getVisibility() == View.VISIBLE) {
            hideEmojiPage();
            this.bus.post(new UIEvent(5006, false));
        } else if (mSoftKeyboardOpened) {
            hideInputPanel();
        }
    }

    /**
     * Three cases: an open emoji page switches back to the keyboard; an open keyboard is closed
     * with mShouldShowEmojiView set and the hold view set for keyboard to emoji, though this
     * branch does not itself show the page; with neither open the send button state is refreshed
     * and the emoji page shown directly.
     */
    private void inputEmojiSwitch() {
        int visibility = mEmojiPageLayout.getVisibility();
        LogUtil.d(TAG, "inputEmojiSwitch1");
        if (visibility == View.VISIBLE) {
            mHoldView.setEnableEmojiToKeyboard();
            showInputPanel();
        } else if (mSoftKeyboardOpened) {
            mShouldShowEmojiView = true;
            hideInputPanel();
            mHoldView.setEnableKeyboardToEmoji();
            mEmojiBtn.setVisibility(View.VISIBLE);
        } else {
            checkContentEmpty(mInputEdit.getText());
            showEmojiPage();
        }
    }

    /**
     * Empty or null text disables the plain send button and greys the emoji-page send button; that
     * button is only recoloured, never disabled.
     */
    private void checkContentEmpty(CharSequence s) {
        if (s == null || s.length() == 0) {//输入框空时
            mSendEmojiBtn.setTextColor(mContext.getResources().getColor(R.color.light_gray));
            mSendBtn.setEnabled(false);
        } else {
            mSendBtn.setEnabled(true);
            mSendEmojiBtn.setTextColor(mContext.getResources().getColor(R.color.orange));
        }
    }

    /**
     * Reads the inserted emoji size and the face list from AppData, builds the pages, then sets
     * the send buttons for the current text.
     */
    private void initData() {
        this.mFaceX = (int) mContext.getResources().getDimension(R.dimen.cxFace);
        this.mFaceY = (int) mContext.getResources().getDimension(R.dimen.cyFace);
        m_faceList = AppData.getInstance().getClientData().getFaceList();
        initFaceBar();

        checkContentEmpty(mInputEdit.getText());
    }

    /**
     * One GridView per face page, each with its own FaceAdapter and this controller as click
     * listener; the pager adapter gets all pages, then the dot bar is built with one dot per page.
     */
    private void initFaceBar() {
        m_arrFacePageView = new ArrayList<>();

        for (int i = 0; i < m_faceList.getPageCount(); i++) {
            GridView view = new GridView(mContext);
            List<FaceInfo> facePage = m_faceList.getFacePage(i);
            FaceAdapter adapter = new FaceAdapter(mContext, facePage);
            view.setAdapter(adapter);
            view.setOnItemClickListener(this);

            view.setNumColumns(FACE_COLUMNS);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setVerticalSpacing(1);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            m_arrFacePageView.add(view);
        }

        FaceViewPagerAdapter adapter = new FaceViewPagerAdapter(m_arrFacePageView);
        mVpEmojiFace.setAdapter(adapter);
        mVpEmojiFace.setOnPageChangeListener(this);
        initDotBar();
    }

    // 软键盘
    void updateEmojiPageSize() {
        int dimensionPixelSize = mContext.getResources().getDimensionPixelSize(R.dimen.default_keyboard_height);
        if (mKeyboardHeight < dimensionPixelSize) {
            mKeyboardHeight = dimensionPixelSize;
        }

        updateEmojiPageSize(mKeyboardHeight);
    }

    /**
     * Cell width is screenWidth / 7; cell height is (height minus chat_left_height) over
     * ceil(faces per page / 7), the 1.0 keeping the division fractional. Example: width 1080,
     * height 600, chat_left_height 100, 20 faces give 154 by 500 / 3 = 166, set as 156 after the
     * 10 px cut.
     */
    private void updateEmojiPageSize(int height) {
        ViewGroup.LayoutParams p = mEmojiPageLayout.getLayoutParams();
        p.height = height;
        mEmojiPageLayout.setLayoutParams(p);

        int cWidth = Util.screenWidth / FACE_COLUMNS;
        int cHeight = (int) ((height - mContext.getResources().getDimensionPixelSize(R.dimen.chat_left_height)) / Math.ceil((m_faceList.m_nFaceCntOfOnePage * 1.0) / FACE_COLUMNS));

        for (View gridview : m_arrFacePageView) {
            FaceAdapter adapter = (FaceAdapter) ((AbsListView) gridview).getAdapter();
            adapter.setChildSize(cWidth, cHeight - 10);
        }
        mHasMeasure = true;
    }

    /**
     * Adds one indicator per page with margins from resources and marks the first as current; with
     * no pages no dot is added.
     */
    private void initDotBar() {
        m_arrDotView = new ArrayList<>();
        for (int i = 0; i < m_arrFacePageView.size(); i++) {
            ImageView imgView = new ImageView(mContext);
            imgView.setBackgroundResource(R.drawable.common_indicator_nor);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            params.leftMargin = (int) mContext.getResources().getDimension(R.dimen.dotLeftMargin);
            params.rightMargin = (int) mContext.getResources().getDimension(R.dimen.dotRightMargin);
            mDotBar.addView(imgView, params);
            m_arrDotView.add(imgView);
        }

        if (m_arrDotView.size() > 0) {
            m_arrDotView.get(0).setBackgroundResource(R.drawable.common_indicator_checked);
        }
    }

    /**
     * Empty text shows a tip; otherwise the own ChannelUser is looked up by uid, and a chat ban
     * shows a tip, while a missing entry still lets the text be sent.
     */
    private void sendMessage() {
        if (mInputEdit.getText().length() <= 0) {
            TipHelper.showShort(R.string.input_empty);
        } else {
            long myid = UserInfoManager.getInstance().getMyInfo().getUid();
            ChannelUser myInfo = AppData.getInstance().getCannData().getUser(myid);
            if (myInfo != null && myInfo.bBanChat) {
                TipHelper.showShort(R.string.ban_talking);
            } else {
                sendMessage(mInputEdit);
            }

        }
    }

    /**
     * Builds the wire text: characters outside ImageSpans have "/" doubled, span text is copied
     * unchanged, and the result is URL-encoded as UTF-8. Spans are sorted by start first so the
     * pieces join in text order.
     */
    private void sendMessage(EditText ex_input) {
        String contString = ex_input.getText().toString();//获取输入的文本值
        String strMsg = "";

        try {
            int nStart = 0;
            ImageSpan[] imgSpans = ex_input.getText().getSpans(0, ex_input.getText().length(), ImageSpan.class);
            final Editable spanText = ex_input.getText();
            Arrays.sort(imgSpans, new Comparator<ImageSpan>() {
                @Override
                public int compare(ImageSpan a, ImageSpan b) {
                    return spanText.getSpanStart(a) - spanText.getSpanStart(b);
                }
            });
            if (imgSpans.length > 0) {//检测到输入框内有表情
                // nStart marks the end of the previous span. Example: "a/b" then a span over
                // characters 3 to 5, then "c/" gives "a//b", the span text unchanged, then "c//".
                for (ImageSpan span : imgSpans) {
                    int start = ex_input.getText().getSpanStart(span);//表情起始点
                    int end = ex_input.getText().getSpanEnd(span);//表情终点
                    String str = (contString.substring(nStart, start)).replace("/", "//");
                    strMsg += str;
                    str = contString.substring(start, end);
                    strMsg += str;
                    nStart = end;
                }

                if (nStart < contString.length()) {
                    String str = (contString.substring(nStart, contString.length())).replace("/", "//");
                    strMsg += str;
                }
            } else {//没检测到表情输入
                strMsg = contString;
                strMsg = strMsg.replace("/", "//");
            }
            // ClientApi.PSendText URL-decodes what it is given.
            strMsg = URLEncoder.encode(strMsg, "utf-8");
        } catch (Exception e) {
            // Any failure leaves an empty message, so nothing is sent and the input is kept.
            ExceptionLogUtil.logException(e);
            strMsg = "";
        }

        // Only a non-empty encoded message clears the input, is sent and is recorded as a user
        // action.
        if (strMsg.length() > 0) {
            ex_input.setText("");//输入框内容清空
            _clientApi.PSendText(strMsg);
            UserActionTracker.sendAction("發送聊天消息", "LiveRoomActivity");
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Moves the pager to the page and marks only that page's dot as current, resetting all others.
     */
    @Override
    public void onPageSelected(int position) {
        mVpEmojiFace.setCurrentItem(position);
        for (int i = 0; i < m_arrDotView.size(); i++) {
            if (position == i) {
                m_arrDotView.get(i).setBackgroundResource(
                        R.drawable.common_indicator_checked);
            } else {
                m_arrDotView.get(i).setBackgroundResource(
                        R.drawable.common_indicator_nor);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * 表情选择
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // A cell whose resource is the delete drawable deletes through a simulated DEL key-down on
        // the field; any other face is turned into a span by Util.getSysFace and inserted at the
        // selection start, and a null span inserts nothing.
        GridView gridView = (GridView) parent;
        FaceInfo faceInfo = (FaceInfo) gridView.getItemAtPosition(position);
        if (faceInfo.m_nResId == R.drawable.delete_button_drawable) {
            KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_DEL);
            mInputEdit.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
        } else {
            mInputEdit.requestFocus();
            int nIndex = mInputEdit.getSelectionStart();// 表情插入的位置
            SpannableString spanStr = Util.getSysFace(mContext, faceInfo, mFaceX, mFaceY);
            if (spanStr != null) {
                mInputEdit.getText().insert(nIndex, spanStr);
            }
        }
    }

    /**
     * Both send buttons send only when checkFbOrGuestLogin returns false; the gift button leaves
     * chat in gift mode; the collapsed bar's emoji button switches panels and also opens the chat
     * content.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.emojiBtn:
                inputEmojiSwitch();
                break;

            case R.id.chat_change_keyboard_btn:
                inputEmojiSwitch();
                break;

            case R.id.live_chat_send_msg:
            case R.id.chat_send_emoji_btn:
                if (!LoginController.getInstance().checkFbOrGuestLogin(true, mContext)) {
                    sendMessage();
                    sendMsgOver();
                }
                break;

            case R.id.room_gift_btn:
                exitChat(true);
                break;

            case R.id.chat_inputField:
                showInputPanel();
                break;

            case R.id.chat_emojiBtn:
                inputEmojiSwitch();
                showChatContent();
                break;

            default:
                break;
        }
    }

    /**
     * Acts only when chat is hidden: shows it and posts B_ENTER_CHAT, whose chatChanged puts back
     * the adapter that exitChat removed and scrolls to the last message.
     */
    private void showChatContent() {
        if (mInputView.getVisibility() != View.VISIBLE) {
            mInputView.setVisibility(View.VISIBLE);
            ClientEvent event = new ClientEvent(ClientEvent.B_ENTER_CHAT, null) {
                @Override
                public void chatChanged() {
                    mChatListView.setAdapter(mChatAdapter);
                    if (mChatAdapter.getCount() > 0) {
                        mChatListView.setSelection(mChatAdapter.getCount() - 1);//设置选中项目
                    }
                }
            };
            this.bus.post(event);
        }
    }

    // //************************************ soft event***************************
    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        // Marks the keyboard open, hides the emoji page, resizes it only when the reported height
        // changed, and opens chat if it is hidden.
        Log.d(TAG, "onSoftKeyboardOpened");
        mSoftKeyboardOpened = true;
        hideEmojiPage();
        mInputEdit.setCursorVisible(true);
        if (keyboardHeightInPx != mKeyboardHeight) {
            mKeyboardHeight = keyboardHeightInPx;
            updateEmojiPageSize();//表情版更新高度
        }
        showChatContent();
    }

    /**
     * Hides the emoji page and shows the emoji button; showEmojiPage does the reverse, so exactly
     * one of the two is visible after either call.
     */
    @Override
    public void hideEmojiPage() {
        mEmojiPageLayout.setVisibility(View.GONE);
        mEmojiBtn.setVisibility(View.VISIBLE);
        LogUtil.d(TAG, "hideEmojiPage");
    }

    /**
     * Before any sizing the default keyboard height is applied; afterwards the page keeps the size
     * last set from a keyboard report.
     */
    @Override
    public void showEmojiPage() {
        int dimensionPixelSize = (int) mContext.getResources().getDimension(R.dimen.default_keyboard_height);
        if (!mHasMeasure) {
            updateEmojiPageSize(dimensionPixelSize);
        }
        mEmojiPageLayout.setVisibility(View.VISIBLE);
        mEmojiBtn.setVisibility(View.GONE);
        LogUtil.d(TAG, "showEmojiPage");
    }

    /**
     * Consumes mShouldShowEmojiView once so a keyboard-to-emoji switch keeps the page; otherwise
     * hides it. Unregisters from the helper, then posts a pending gift exit.
     */
    @Override
    public void onSoftKeyboardClosed() {
        Log.d(TAG, "onSoftKeyboardClosed");
        mSoftKeyboardOpened = false;
        if (mShouldShowEmojiView) {
            mShouldShowEmojiView = false;
        } else {
            hideEmojiPage();
        }
        mInputEdit.setCursorVisible(false);
        mSoftKeyboardStateHelper.removeSoftKeyboardStateListener(this);
        if (mIsEnterGift) {
            mIsEnterGift = false;
            this.bus.post(new ClientEvent(ClientEvent.B_EXIT_GIFT_CHAT, null));
        }
    }

    /**
     * Returns true when the back key was used: input mode is left first, else an open chat is
     * closed; false lets the caller handle it.
     */
    public boolean handleKeyBack() {
        if (isInInputMode()) {
            exitInputMode();
        } else {
            if (mInputView.getVisibility() == View.VISIBLE) {
                exitChat(false);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Lifting a finger on the chat list leaves chat as a normal exit.
     */
    @Override
    public void onUp() {
        exitChat(false);
    }

    /**
     * The gift flag is set before the keyboard is asked to close, and mSoftKeyboardOpened still
     * shows the old state, so with an open keyboard B_EXIT_GIFT_CHAT waits for
     * onSoftKeyboardClosed; otherwise it is posted here. A normal exit posts B_EXIT_CHAT at once.
     * The adapter is detached in both cases.
     */
    private void exitChat(boolean isGiftExit) {
        mIsEnterGift = isGiftExit;
        if (mSoftKeyboardOpened) {
            hideInputPanel();
        } else if (mEmojiPageLayout.getVisibility() == View.VISIBLE) {
            hideEmojiPage();
        }

        mChatListView.setAdapter(null);
        if (false == isGiftExit) {
            this.bus.post(new ClientEvent(ClientEvent.B_EXIT_CHAT, null));
        } else {
            if (!mSoftKeyboardOpened) {
                mIsEnterGift = false;
                this.bus.post(new ClientEvent(ClientEvent.B_EXIT_GIFT_CHAT, null));
            }
        }
        mInputView.setVisibility(View.GONE);
    }

    /**
     * Called after each send attempt from the keyboard action or a send button, whether or not a
     * message went out.
     */
    public interface OnSendMsgListener {
        void sendMsgOver();
    }
}

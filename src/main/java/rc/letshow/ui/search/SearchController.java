/*
 * Runs the search screen as a small state machine over mState. Empty input shows the history list,
 * and typed input shows a word list that is requested 800 ms after the last keystroke. A search
 * shows a loading view until SearchDataMgr calls back with results or an error. Text changes flow
 * through checkSequenceEmpty, which picks the history or LENOVO_WORD state; search() records the
 * query, sends it and sets SEARCHING; the result callback then fills mListView and, when needed, a
 * second list inflated from a ViewStub. mListView is shared by history and results: the adapter
 * and header title are swapped, and its header at position 0 is why item clicks subtract one. The
 * constructor registers on bus and gc() unregisters, so gc() has to be called when the screen is
 * torn down.
 */
package rc.letshow.ui.search;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.BaseController;
import rc.letshow.ui.R;
import rc.letshow.util.TipHelper;

/**
 * 根据搜索框的状态进行UI的显示和切换.
 */
public class SearchController extends BaseController implements View.OnClickListener, LenovoWordsGetter.OnWordsListener, SearchWordsGetter.OnSearchResultListener {

    private static final String TAG = "SearchController";
    /**
     * Starting state; it matches neither SHOW_HISTORY nor LENOVO_WORD, so the first
     * checkSequenceEmpty call always builds one of the two views.
     */
    private static final int UNKNOWN = -1;
    private static final int SHOW_HISTORY = 0; // 显示搜索历史列表
    private static final int LENOVO_WORD = 1; // 显示联想词列表
    /**
     * Set by search() while a request is running; it blocks repeated searches and makes
     * onWordsResponse drop late word lists.
     */
    private static final int SEARCHING = 2;
    /**
     * Reached after a result or an error; the next keystroke leaves it through
     * changeToLenovoState.
     */
    private static final int SEARCHED = 3;

    private SearchActivity mContext;

    /**
     * Stays null while the history is empty, so every changeToHistoryState call retries
     * initHistoryView until there is something to show.
     */
    private ArrayAdapter mHistoryAdapter;
    private SearchSingerAdapter mSearchAdapter;
    private ArrayAdapter mLenovoAdapter;
    private SearchSingerAdapter mGroupAdapter;

    private HistoryRecorder mRecorder;

    /**
     * Passed as the backing list of the history ArrayAdapter, which is refreshed with
     * notifyDataSetChanged after the recorder records or clears.
     */
    private List<String> mHistoryList;

    private int mState = UNKNOWN;

    private EditText mInputEdit;
    private ListView mListView;
    private ListView mLenoveListView;
    /**
     * Null until a search returns both direct results and group results; it is then inflated once
     * from a ViewStub and reused.
     */
    private ListView mGroupListView;
    private View mSearchView;
    private View mDelAll;

    private View mSearchEmptyLayout;
    private ScrollView mContentLayout;
    /**
     * Clear-history footer of mListView, cached by initClearView; removeFooterView nulls it when
     * results are shown, so a new footer is inflated for the next history view.
     */
    private View mClearView;

    private View mLoadingView;

    /**
     * One header reused for the history title and the result titles; it is created on first use
     * and retitled afterwards.
     */
    private View mHeaderView;
    private View mGroupHeaderView;

    /**
     * Posts the delayed word request used for debouncing typing.
     */
    private Handler mHandler = new Handler();

    private SearchDataMgr mSearchDataMgr;

    /**
     * True from a result tap until JOINED_LIVE_ROOM or back; handleBack uses it to tell a room
     * join from a running search.
     */
    private boolean mIsJoinChannel = false;

    public SearchController(SearchActivity context) {
        mContext = context;
        mRecorder = HistoryRecorder.getInstance();
        mHistoryList = mRecorder.getRecords();

        // The data manager and mHistoryList must exist before initViews, because initViews runs
        // checkSequenceEmpty, which can build the history list or schedule a word request.
        mSearchDataMgr = new SearchDataMgr();
        mSearchDataMgr.setOnWordsListener(this);
        mSearchDataMgr.setOnSearchResultListener(this);

        initViews();
        showInputPanel();

        // Registered last, once the views exist, because onEventMainThread touches mLoadingView.
        bus.register(this);
    }

    private void initViews() {
        mInputEdit = (EditText) mContext.findViewById(R.id.search_content_et);
        mListView = (ListView) mContext.findViewById(R.id.search_listview);
        mContentLayout = (ScrollView) mContext.findViewById(R.id.search_content_layout);
        mSearchEmptyLayout = mContext.findViewById(R.id.search_id_empty);
        mLoadingView = mContext.findViewById(R.id.search_loading);
        mDelAll = mContext.findViewById(R.id.search_del_all);
        mDelAll.setOnClickListener(this);

        mLenoveListView = (ListView) mContext.findViewById(R.id.lenovo_word_list);

        mSearchView = mContext.findViewById(R.id.search_go_btn);
        mSearchView.setOnClickListener(this);

        mInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean used = false;
                // Only the keyboard's search action is consumed; returning false for other actions
                // keeps their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    used = true;
                }
                return used;
            }
        });

        mInputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit, including setText from list clicks and the clear button,
                // re-evaluates which panel to show.
                checkSequenceEmpty(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Applies the state for whatever text the field holds before any edit happens.
        checkSequenceEmpty(mInputEdit.getText());
    }

    /**
     * Delivered on the main thread; only a finished room join is handled, which ends the join and
     * hides the loading view.
     */
    public void onEventMainThread(EventData data) {
        if (data.type == ShowEvent.JOINED_LIVE_ROOM) {
            mIsJoinChannel = false;
            mLoadingView.setVisibility(View.GONE);
        }
    }


    /**
     * Does nothing once the adapter exists; with an empty history it hides the list and leaves the
     * adapter null, so a later call can build it.
     */
    private void initHistoryView() {
        // show history list
        if (mHistoryAdapter == null) {
            if (mHistoryList.isEmpty()) {
                mListView.setVisibility(View.GONE);
            } else {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.search_list_simple_item, R.id.search_item_text, mHistoryList);
                if (mHeaderView == null) {
                    mHeaderView = addHeaderView(mContext.getResources().getString(R.string.search_history), mListView);

                } else {
                    ((TextView) mHeaderView.findViewById(R.id.title_name_tv)).setText(R.string.search_history);
                }

                View footerView = initClearView();
                // The footer is cached, so the parent check keeps it from being added to the list
                // twice.
                if (footerView.getParent() == null) {
                    mListView.addFooterView(footerView);
                }

                mListView.setAdapter(adapter);
                mHistoryAdapter = adapter;
            }
        }
    }

    private synchronized View initClearView() {
        // This local shadows the field; this.mClearView is the cached footer, and the local is
        // only the return value.
        View mClearView;
        if (this.mClearView == null) {
            View clearView = mContext.getLayoutInflater().inflate(R.layout.clear_history_layout, null);
            clearView.setOnClickListener(this);
            mClearView = clearView;
            this.mClearView = clearView;
        } else {
            mClearView = this.mClearView;
        }

        return mClearView;
    }

    /**
     * Inflates a titled header and adds it to the list; a header takes position 0, which shifts
     * adapter positions by one in the click handlers.
     */
    private View addHeaderView(String title, ListView listView) {
        View headerView = mContext.getLayoutInflater().inflate(R.layout.search_listview_header, null);
        TextView tv = (TextView) headerView.findViewById(R.id.title_name_tv);
        tv.setText(title);
        listView.addHeaderView(headerView);

        return headerView;
    }

    /**
     * 根据输入框是否为空状态更改搜索框UI的显示
     */
    private void checkSequenceEmpty(CharSequence s) {
        // Null and empty text both count as empty: the delete button hides, search is disabled,
        // history is shown and old words are cleared so they don't reappear later.
        if (s == null || s.length() == 0) {
            mDelAll.setVisibility(View.GONE);

            if (mSearchView.isEnabled()) {
                mSearchView.setEnabled(false);
            }

            changeToHistoryState();

            if (mLenovoAdapter != null) {
                mLenovoAdapter.clear();
            }

        } else {
            mDelAll.setVisibility(View.VISIBLE);

            if (!mSearchView.isEnabled()) {
                mSearchView.setEnabled(true);
            }

            // Debounce: each edit cancels the pending request and schedules a new one 800 ms
            // later, so typing "abc" quickly sends only one request, for "abc".
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 800);

            changeToLenovoState();

        }
    }

    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            // Reads the text when it fires, not when it was scheduled.
            mSearchDataMgr.requestWords(mInputEdit.getText().toString());
        }
    };

    private void changeToLenovoState() {
        // Acts only on entering LENOVO_WORD; further keystrokes leave the views as they are and
        // just refresh the words through the debounce.
        if (mState != LENOVO_WORD) {
            mState = LENOVO_WORD;

            mContentLayout.setVisibility(View.GONE);

            if (mLenovoAdapter == null) {

                // Created once with an empty list; onWordsResponse fills it later.
                mLenovoAdapter = new ArrayAdapter<String>(mContext, R.layout.search_list_simple_item, R.id.search_item_text, new ArrayList<String>());
                mLenoveListView.setAdapter(mLenovoAdapter);
                mLenoveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        // setText runs the TextWatcher first, which schedules a word request;
                        // search() then sets SEARCHING, so that word response is dropped.
                        mInputEdit.setText((String) mLenovoAdapter.getItem(position));
                        search();
                    }
                });
            }

            mLenoveListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the history layout is already fully on screen: content and list shown, word
     * list and empty view hidden.
     */
    private boolean checkVisible() {
        if (mContentLayout.getVisibility() == View.VISIBLE
                && mLenoveListView.getVisibility() != View.VISIBLE
                && mSearchEmptyLayout.getVisibility() != View.VISIBLE
                && mListView.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    private void changeToHistoryState() {
        // The scroll is reset to the top even when the views are already in history state.
        mContentLayout.scrollTo(0, 0);

        // Already in history state and visible, so nothing needs rebuilding.
        if (mState == SHOW_HISTORY && checkVisible()) {

        } else {
            mState = SHOW_HISTORY;

            mContentLayout.setVisibility(View.VISIBLE);
            mLenoveListView.setVisibility(View.GONE);

            mSearchEmptyLayout.setVisibility(View.GONE);
            // Shown first; initHistoryView below hides it again if the history is empty.
            mListView.setVisibility(View.VISIBLE);
            if (mGroupListView != null) {
                mGroupListView.setVisibility(View.GONE);
            }

            if (mHistoryAdapter == null) {
                initHistoryView();
            }

            // The header and adapter may have been switched to search results, so the history
            // title and adapter are put back.
            if (mHistoryAdapter != null) {
                ((TextView) mHeaderView.findViewById(R.id.title_name_tv)).setText(R.string.search_history);
                mListView.setAdapter(mHistoryAdapter);
            }

            // removeFooterView nulls mClearView when results are shown, so the clear footer is
            // restored here.
            if (mClearView == null) {
                View footerView = initClearView();
                if (footerView.getParent() == null) {
                    mListView.addFooterView(footerView);
                }
                LogUtil.d(TAG, "changeToHistoryState mClearView");
            }

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {

                    // Position 0 is the header and positions past the count are the footer; for
                    // example, position 1 maps to history item 0.
                    if (position > 0 && position <= mHistoryAdapter.getCount()) {
                        LogUtil.d("History", "positionL" + position);
                        mInputEdit.setText((String) mHistoryAdapter.getItem(position - 1));
                        search();
                    }


                }
            });

            LogUtil.d(TAG, "changeToHistoryState");
        }

    }

    /**
     * With both lists empty, only the empty layout shows. Otherwise mListView shows data if it has
     * items, else groupData under the group title. groupData gets the second list only when
     * mListView is showing data; for example, data empty and groupData of 3 gives one list of 3
     * with the second list hidden.
     */
    private void changeToSearchedState(List<SearchSingerInfo> data, List<SearchSingerInfo> groupData) {
        mContentLayout.scrollTo(0, 0);
        mContentLayout.setVisibility(View.VISIBLE);
        mLenoveListView.setVisibility(View.GONE);
        // The clear-history footer belongs to the history view and is taken off before results are
        // shown.
        removeFooterView();

        if ((data == null || data.size() == 0) && (groupData == null || groupData.size() == 0)) {
            mListView.setVisibility(View.GONE);
            mSearchEmptyLayout.setVisibility(View.VISIBLE);

            if (mGroupListView != null) {
                mGroupListView.setVisibility(View.GONE);
            }

        } else {
            mListView.setVisibility(View.VISIBLE);
            mSearchEmptyLayout.setVisibility(View.GONE);

            mListView.setOnItemClickListener(mOnItemClickListener);

            List<SearchSingerInfo> searchData;
            String groupTips;
            if (data != null && data.size() != 0) {
                searchData = data;
                groupTips = mContext.getString(R.string.search_result);
            } else {
                searchData = groupData;
                // The group title includes the current input text.
                groupTips = mContext.getString(R.string.all_singer_in_group, mInputEdit.getText());
            }


            if (mHeaderView == null) {
                mHeaderView = addHeaderView(groupTips, mListView);

            } else {
                ((TextView) mHeaderView.findViewById(R.id.title_name_tv)).setText(groupTips);
            }

            // The adapter keeps the first list it was given; later results are copied into it with
            // clear and addAll.
            if (mSearchAdapter == null) {
                mSearchAdapter = new SearchSingerAdapter(mContext, searchData);

            } else {
                mSearchAdapter.clear();
                mSearchAdapter.addAll(searchData);

            }
            mListView.setAdapter(mSearchAdapter);

            // searchData differs from groupData only when direct results fill mListView, so group
            // results then go to the second list.
            if (searchData != groupData && groupData != null && groupData.size() > 0) {
                if (mGroupListView == null) {
                    // The ViewStub can be inflated only once, which is why the ListView is kept
                    // and only shown or hidden afterwards.
                    ViewStub vs = (ViewStub) mContentLayout.findViewById(R.id.search_group_list_vb);
                    mGroupListView = (ListView) vs.inflate();
                    mGroupHeaderView = addHeaderView(mContext.getString(R.string.all_singer_in_group, mInputEdit.getText()), mGroupListView);

                } else {
                    mGroupListView.setVisibility(View.VISIBLE);
                    ((TextView) mGroupHeaderView.findViewById(R.id.title_name_tv)).setText(mContext.getString(R.string.all_singer_in_group, mInputEdit.getText()));
                }

                if (mGroupAdapter == null) {
                    mGroupAdapter = new SearchSingerAdapter(mContext, groupData);
                    mGroupListView.setAdapter(mGroupAdapter);
                    mGroupListView.setOnItemClickListener(mOnItemClickListener);

                } else {
                    mGroupAdapter.clear();
                    mGroupAdapter.addAll(groupData);
                    mGroupAdapter.notifyDataSetChanged();
                }
            } else if (mGroupListView != null) {
                mGroupListView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Clearing the field makes the next addHeaderView call create a new header.
     */
    private void removeHeaderView() {
        if (mHeaderView != null) {
            mListView.removeHeaderView(mHeaderView);
            mHeaderView = null;
        }
    }

    /**
     * Clearing the field makes the next initClearView call inflate a new footer.
     */
    private void removeFooterView() {
        if (mClearView != null) {
            mListView.removeFooterView(mClearView);
            mClearView = null;
        }
    }

    private void showInputPanel() {
        mInputEdit.requestFocus();
        mInputEdit.setCursorVisible(true);
        final InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks the input method to show the keyboard even without a user touch; focus
        // is requested first so the keyboard attaches to the input field.
        inputMethodManager.showSoftInput(mInputEdit, InputMethodManager.SHOW_FORCED);
    }

    private void hideInputPanel() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_go_btn:
                search();
                break;
            case R.id.id_clear_history:
                // mHistoryAdapter stays non-null after this, and the list is just hidden until the
                // next history view shows it again.
                mRecorder.clearHistory();
                if (mHistoryAdapter != null) {
                    mHistoryAdapter.notifyDataSetChanged();
                }
                mListView.setVisibility(View.GONE);
                break;
            case R.id.search_del_all:
                // Emptying the text goes through the TextWatcher, which switches back to the
                // history state.
                mInputEdit.setText("");
                break;
        }
    }

    /**
     * Repeated triggers are ignored while a search is running. mState leaves SEARCHING only
     * through onSearchResultResponse(), onSearchError() or handleBack().
     */
    private synchronized void search() {
        if (mState == SEARCHING) {
            return;

        } else {
            mState = SEARCHING;
        }

        if (mInputEdit.getText() != null) {
            // The query is recorded before the request is sent, so the history adapter refresh
            // below already includes it.
            mRecorder.record(mInputEdit.getText().toString());
            if (mLenovoAdapter != null) {
                mLenovoAdapter.clear();
            }
            mSearchDataMgr.search(mInputEdit.getText().toString());
            hideInputPanel();
            // The loading view stays up until a result, an error or handleBack hides it.
            mLoadingView.setVisibility(View.VISIBLE);
            if (mHistoryAdapter != null) {
                mHistoryAdapter.notifyDataSetChanged();
            }

        } else {
            TipHelper.showShort(R.string.word_is_empty);
        }
    }

    /**
     * Undoes the constructor's registration and empties the adapters; call it once when the screen
     * goes away.
     */
    public void gc() {
        bus.unregister(this);

        if (mHistoryAdapter != null) {
            mHistoryAdapter.clear();
        }
        if (mGroupAdapter != null) {
            mGroupAdapter.clear();
        }

        if (mSearchAdapter != null) {
            mSearchAdapter.clear();
        }

    }

    @Override
    public void onWordsError() {
        LogUtil.d(TAG, "onWordsError");
    }

    @Override
    public void onWordsResponse(List<String> data) {
        // mLenovoAdapter is non-null here because changeToLenovoState creates it; words that
        // arrive in any other state are discarded.
        if (mState == LENOVO_WORD) {
            mLenovoAdapter.clear();
            mLenovoAdapter.addAll(data);

        } else {
            data.clear();
        }
    }

    /**
     * Shared by both result lists; parent chooses the adapter, and position minus one skips each
     * list's header.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener  = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SingerSummary singerSummary;

            SearchSingerInfo info = null;
            if (position > 0) {
                if (parent == mGroupListView) {
                    info = (SearchSingerInfo) mGroupAdapter.getItem(position - 1);

                } else if (parent == mListView) {
                    info = (SearchSingerInfo) mSearchAdapter.getItem(position - 1);
                }

                if (info != null) {
                    // Copies the chosen result into a SingerSummary and posts FORWARD_LIVE_ROOM;
                    // the join flag and loading view let back cancel while waiting for
                    // JOINED_LIVE_ROOM.
                    singerSummary = new SingerSummary();
                    singerSummary.isLiving = info.isLiving;
                    singerSummary.sid = info.sid;
                    singerSummary.cid = info.cid;
                    singerSummary.uid = info.uid;
                    singerSummary.nick = info.nick;
                    singerSummary.people = info.people;

                    mIsJoinChannel = true;
                    mLoadingView.setVisibility(View.VISIBLE);
                    EventBus.getDefault().post(new EventData(ShowEvent.FORWARD_LIVE_ROOM, singerSummary));
                }
            }
        }
    };

    /**
     * Consumes back only while the loading view is showing and returns false otherwise.
     */
    public boolean handleBack() {
        if (mLoadingView.getVisibility() == View.VISIBLE) {
            if (mIsJoinChannel) {
                mIsJoinChannel = false;
                mLoadingView.setVisibility(View.GONE);
                // For a room join, back hides the loading view and posts the loading-cancel event.
                bus.post(new ClientEvent(ClientEvent.B_MAINFRAME_LOADING_CANCEL, null));

            } else {
                mLoadingView.setVisibility(View.GONE);
                // For a running search, mState leaves SEARCHING so search() is accepted again, the
                // input is re-evaluated and the task is cancelled; any result that still arrives
                // is not rendered.
                mState = LENOVO_WORD;
                checkSequenceEmpty(mInputEdit.getText());
                mSearchDataMgr.cancelSearch();
            }
            return true;
        }

        return false;
    }

    @Override
    public void onSearchError() {
        TipHelper.showShort(R.string.exception_tip);
        mLoadingView.setVisibility(View.GONE);
        // Only SEARCHING moves to SEARCHED, so an error after back leaves the state that
        // handleBack set.
        if (mState == SEARCHING) {
            mState = SEARCHED;
        }
    }

    @Override
    public void onSearchResultResponse(List<SearchSingerInfo> data, List<SearchSingerInfo> groupData) {
        mLoadingView.setVisibility(View.GONE);

        // Results are rendered only while still SEARCHING; afterwards the state is SEARCHED in
        // every case.
        if (mState == SEARCHING) {
            changeToSearchedState(data, groupData);

        } else {
            data.clear();
        }
        mState = SEARCHED;
    }
}

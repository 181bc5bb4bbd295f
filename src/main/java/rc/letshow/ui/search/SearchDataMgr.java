/*
 * Passes the controller's requests to two request objects: word lookups go to LenovoWordsGetter,
 * searches to SearchWordsGetter. Each request carries the login token that ApiCore returns at the
 * moment of the call, and the controller's listeners are set on these objects.
 */
package rc.letshow.ui.search;

import rc.letshow.api.WidgetApp;
import rc.letshow.api.services.ApiCore;

public class SearchDataMgr {

    private ApiCore apiCore = WidgetApp.getInstance().getApiCore();
    private LenovoWordsGetter mGetter = new LenovoWordsGetter();
    private SearchWordsGetter mSearchGetter = new SearchWordsGetter();

    public void requestWords(String word) {
        mGetter.request(word, apiCore.getLoginApi().getTokenInfo());
    }

    public void search(String word) {
        mSearchGetter.request(word, apiCore.getLoginApi().getTokenInfo(), true);
    }


    public void cancelSearch() {
        mSearchGetter.cancelTask();
    }

    public void setOnWordsListener(LenovoWordsGetter.OnWordsListener listener) {
        mGetter.setListener(listener);
    }

    public void setOnSearchResultListener(SearchWordsGetter.OnSearchResultListener listener) {
        mSearchGetter.setListener(listener);
    }
}

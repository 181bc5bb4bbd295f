/*
 * An HttpJsonTask that commits the search history through HistoryRecorder before it runs the usual
 * HTTP JSON request.
 */
package rc.letshow.ui.search;

import rc.letshow.common.task.HttpJsonTask;

public class SearchHttpTask extends HttpJsonTask {

    public SearchHttpTask(int strTaskName, String url, String method, String jsonData) {
        super(strTaskName, url, method, jsonData);
    }

    public SearchHttpTask(int taskname, String requestUrl) {
        super(taskname, requestUrl);
    }

    public SearchHttpTask() {
        super();
    }

    @Override
    protected void doTask() {
        final HistoryRecorder recorder = HistoryRecorder.getInstance();
        recorder.commit();
        super.doTask();
    }
}

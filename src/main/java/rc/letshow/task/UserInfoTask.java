/*
 * Fetches JSON from the given URL with HttpJsonClient when the task runs, and posts it, tagged
 * with the task name, as EventData on the default EventBus for subscribers.
 */
package rc.letshow.task;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import rc.letshow.api.event.EventData;
import rc.letshow.common.http.HttpJsonClient;
import rc.letshow.common.task.Task;

public class UserInfoTask extends Task {

    HttpJsonClient m_httpJsonClient = new HttpJsonClient();
    String m_strUrl = "";

    public UserInfoTask(String url) {
        super(TaskConst.USER_INFO_TASK);
        m_strUrl = url;
    }

    public void cancelTask() {
        super.cancelTask();
    }

    @Override
    public void doTask() {
        JSONObject json = m_httpJsonClient.rqJsonData(m_strUrl);
        EventBus.getDefault().post(new EventData(getTaskName(), json));
    }
}

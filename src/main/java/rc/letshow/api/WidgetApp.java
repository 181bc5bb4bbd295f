/*
 * Keeps one process-wide object that wires the UI to the client layer. create_instance builds it;
 * the constructor registers it on the default EventBus and creates a ClientApi. init must then
 * pass in the ApiCore, because the video and show plugin getters return null until
 * ClientApi.initialize has run. After gc, getInstance returns null. The object also logs
 * phone-state events and handles the press-back-twice exit.
 */
package rc.letshow.api;

import de.greenrobot.event.EventBus;

import rc.letshow.AppApplication;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.services.ApiCore;
import rc.letshow.api.widget.ShowPlugin;
import rc.letshow.api.widget.VideoPlugin;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.util.TipHelper;

/**
 * Client Api
 * Client对接的api
 * 1.sdk's 对象封装
 */
public class WidgetApp
{
	public final static String TAG = "WidgetApp";
	
	private static WidgetApp m_instance = null;
	
	private ApiCore _ApiCore;
	private ClientApi _clientApi;
	private long exitTime = 0;
	
	EventBus bus = EventBus.getDefault();

	private WidgetApp()
	{
		LogUtil.d(TAG, "instance created..");
		bus.register(this);
		
		_clientApi = new ClientApi();
	}
	
	public static void create_instance()
	{
		m_instance = new WidgetApp();
	}
	
	public void init(ApiCore apiCore)
	{
		_ApiCore = apiCore;
		_clientApi.initialize(apiCore);
	}
	
	public void onApiCoreFree()
	{
		LogUtil.w(TAG, "onApiCoreFree");
	}
	
	public void gc()
	{
		m_instance = null;
	}
	
	public static WidgetApp getInstance()
	{
		return m_instance;
	}
	
	public IClientApi getClientApi()
	{
		return _clientApi;
	}
	
	public VideoPlugin getVideoPlugin()
	{
		return _clientApi.getVideoPlugin();
	}
	
	public ShowPlugin getShowPlugin()
	{
		return _clientApi.getShowPlugin();
	}
	
	public ApiCore getApiCore()
	{
		return _ApiCore;
	}
	
	public void onEventMainThread(EventData event)
	{
		if (ShowEvent.PHONE_RING == event.type
				|| ShowEvent.PHONE_GO == event.type
				|| ShowEvent.PHONE_IDLE == event.type)
			LogUtil.d(TAG, "%d,PHONE_RING or PHONE_GO or PHONE_IDLE", event.type);
	}
	
	/**注销应用*/
	public void exitApp()
	{
		// exitTime starts at 0, so the first press always shows the tip. A press within 2000 ms of
		// the last tip stops the app. For example, presses at 0 ms and 1500 ms exit, while presses
		// at 0 ms and 2500 ms only show the tip twice.
		if (System.currentTimeMillis() - exitTime > 2000) {
			TipHelper.showShort(R.string.logout_press_twice);
			exitTime = System.currentTimeMillis();
		}
		else {
			// 按两次返回按钮退出应用程序
			AppApplication.getContext().stopApp();
		}
	}
}

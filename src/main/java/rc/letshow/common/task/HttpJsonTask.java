/*
 * Runs one JSON HTTP request on a Task's worker thread and passes the status code and parsed
 * object to a registered callback. Callers register one of two handler kinds. A main-thread
 * handler is reached through an Android Handler bound to the main looper. A thread handler is
 * called directly on the worker thread. A weakly held host object gates delivery, so nothing fires
 * once the host has been collected, and cancelTask clears every callback and aborts the request.
 */
package rc.letshow.common.task;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.common.http.HttpJsonClient;
import rc.letshow.common.utils.LogUtil;

public class HttpJsonTask extends Task {
    protected String           _strUrl;
    protected String           _param;
    protected String        _method;
    protected JSONObject    _data;
    public final static String TAG="HttpJsonTask";

    protected int           _retCode;
    protected HttpJsonClient _httpJsonClient=new HttpJsonClient();

    /**
     * Holds the host weakly so that a pending task does not keep it alive; once the reference is
     * cleared, no callback fires.
     */
    protected WeakReference<Object> _handlerLife;

    protected MyHandle      _EventHandler;
    protected HttpResponseHandler _handler;
    protected HttpThreadResponseHandler _handlerThread;


    public HttpJsonTask(){

    }
    /**
     * Task's constructor rejects ids of 0 or less.
     */
    public HttpJsonTask(int strTaskName, String url ){
        super(strTaskName);
        _strUrl=url;
        setMethod(HttpJsonClient.GET);
    }
    public HttpJsonTask(int strTaskName, String url, String method, String param ){
        super(strTaskName);
        _strUrl=url;
        setMethod(method);
        setParam(param);
    }

    public String getParam() {
        return _param;
    }

    public void setParam(String _param) {
        this._param = _param;
    }

    public String getMethod() {
        return _method;
    }

    public void setMethod(String _method) {
        this._method = _method;
    }

    public void setHandler(HttpThreadResponseHandler h){
        // The handler itself serves as the host whose lifetime gates delivery.
        setHandler(h, h);
    }
    public void setHandler(HttpThreadResponseHandler h, Object hostInstance) {
        _handlerThread = h;
        _handlerLife=new WeakReference<Object>(hostInstance);
    }
    public void setHandler(HttpResponseHandler h){
        setHandler(h, h);
    }
    public void setHandler(HttpResponseHandler h, Object hostInstance){
        // Creating MyHandle binds delivery to the main looper. It also takes priority over any
        // thread handler set earlier, because fireCallback checks _EventHandler first.
        _EventHandler = new MyHandle();
        _handler = h;
        _handlerLife=new WeakReference<Object>(hostInstance);
    }
    public void loadUrl(String url) {
       // Resets the method to GET but leaves _param unchanged, and GET ignores it.
       _strUrl=url;
        setMethod(HttpJsonClient.GET);
    }

    @Override
    public void cancelTask() {
        super.cancelTask();
        _handler = null;
        _EventHandler = null;
        _handlerLife = null;
        _handlerThread = null;

        // fireCallback finds no handler once these fields are cleared, so a request that finishes
        // late reports nothing.
        _httpJsonClient.cancel();
    }
    @Override
    protected void doTask(){
        if( !isCancel() ){
            // Blocks the worker thread until a response or failure; _data is null on any non-200
            // status or error.
            _data = _httpJsonClient.rqJsonData(_strUrl,_method,_param);
            _retCode=_httpJsonClient.getRetCode();
            LogUtil.d( TAG,"doTask:%s,ret:%d", _strUrl,_retCode );
            fireCallback();
        }
    }
    protected void fireCallback(){
        // When _EventHandler is set, the thread handler is never used, even if _handler is null.
        if( _EventHandler!=null ){
            if(_handler!=null){
                Message msg=new Message();
                // The task itself travels in the message so the main-thread side can read _data
                // and _handler; arg1 carries the task id and arg2 the status.
                msg.obj=this;
                msg.arg1= getTaskName();
                msg.arg2=_retCode;
                 _EventHandler.sendMessage(msg);
            }
        }
        else if( _handlerThread!=null && _handlerLife!=null && _handlerLife.get()!=null ){
            // Runs on the worker thread, not the main thread.
            _handlerThread.onThreadHttpTaskResponse(getTaskName(), _retCode, _data);
        }
    }
    public static interface HttpResponseHandler {
        void onHttpTaskResponse(int taskName, int nRetCode, JSONObject object);
    }
    public static interface HttpThreadResponseHandler {
        void onThreadHttpTaskResponse(int taskName, int nRetCode, JSONObject object);
    }

    class MyHandle extends Handler {
        MyHandle(){
            super( AppApplication.getContext().getMainLooper() );
        }
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread. The liveness check reads _handlerLife at delivery time, so
            // a cancelTask between sending and delivery nulls it and drops the callback.
            HttpJsonTask task = (HttpJsonTask)msg.obj;
            // 回调
            if (_handlerLife!=null && _handlerLife.get()!=null) {
                task._handler.onHttpTaskResponse(msg.arg1, msg.arg2, task._data);
            } else {
                LogUtil.e(TAG,"onHttpTaskResponse,not found callback,maybe callback is dead!");
            }
        }
    }
}

/*
 * Downloads a URL to a local file and reports progress and a final result code through an Android
 * Handler. Callers pick a constructor and call setHandler; when doTask runs, onLoading and
 * onFinished post messages that MyHandle passes to the HttpDownloadHandler on the Handler's
 * thread. Messages are dropped once the host object, held only through a weak reference, has been
 * collected.
 */
package rc.letshow.task;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rc.letshow.common.task.Task;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.ExceptionLogUtil;

public class HttpFileDownloadTask extends Task {
	public static final String TAG = "HttpFileDownloadTask";
	private String _url = "";
	private String _savePath;
	private boolean _overWrite = false;
	private int _id = 0;
    private Handler _EventHandler;
    private HttpDownloadHandler _handler;
    private WeakReference<Object> _handlerLife;

    public void setHandler(HttpDownloadHandler h) {
    	setHandler(h, h);
    }

    /**
     *@brief 
     *@param h call back obj
     *@param hostInstance 回调的宿主对象
     */
    public void setHandler(HttpDownloadHandler h, Object hostInstance) {
        // A Handler built without a Looper argument binds to the calling thread's Looper, so call
        // this on a thread that has one; every callback then runs on that thread.
        _EventHandler = new MyHandle();
        _handler = h;
        _handlerLife = new WeakReference<Object>(hostInstance);
    }
	
	public HttpFileDownloadTask(String url, String savePath) {
		this(url, savePath, false, 0);
	}
	
	public HttpFileDownloadTask(String url, String savePath, int id) {	
		this(url, savePath, false, id);
	}
	
	/**
	 * With bExitstOverWrite false, an existing file at savePath counts as already downloaded; id
	 * is echoed back in both callbacks.
	 */
	public HttpFileDownloadTask(String url, String savePath, boolean bExitstOverWrite, int id) {
		this._url = url;
		this._savePath = savePath;
		this._overWrite = bExitstOverWrite;
		this._id = id;
	}
	
	@Override
	protected void doTask() {
		if (!isCancel()) {
			File imgFile = new File(_savePath);
			// The file exists and overwriting is off, so 200 is reported without any network
			// request.
			if (!_overWrite && imgFile.exists()) {
				onFinished(200);
			} else {
				String path = imgFile.getParent();
				File dir = new File(path);
				if(!dir.exists()) {
					// mkdir creates only the last directory level, so a path whose grandparent is
					// also missing ends here with -2.
					if(!dir.mkdir()) {
						LogUtil.e(TAG, "make dir[%s] failed!", path);
						onFinished(-2);
						return;
					}
				}

				// Result codes are 200 on success or skip, -2 when the directory can't be made, -1
				// on any exception, and otherwise the HTTP status of a non-200 response.
				int ret = -1;
				FileOutputStream outputStream = null;
				BufferedOutputStream outputBuffer = null;
				BufferedInputStream stream = null;
				try {  
		            HttpGet httpUriRequest = new HttpGet(_url);  
		            HttpResponse httpResponse = new DefaultHttpClient().execute(httpUriRequest);
		            ret = httpResponse.getStatusLine().getStatusCode();
			        if (ret == 200) {
			            HttpEntity entity = httpResponse.getEntity();  

		            	if (entity != null) {
		            		try {
				            	outputStream = new FileOutputStream(imgFile);  
								// HttpEntity gives a negative length when the size is unknown, so
								// count can be below zero in progress callbacks.
								long count = entity.getContentLength();
				            	stream = new BufferedInputStream(entity.getContent());  
				            	outputBuffer = new BufferedOutputStream(outputStream);
				            	
				            	long tempRBytes = 0;
								// Progress is posted at zero, after every chunk and again after
								// flush; a 10000-byte body read in full 4096-byte chunks gives 0,
								// 4096, 8192, 10000, 10000.
								onLoading(count, tempRBytes);

								byte[] tmp = new byte[4096];
								int len = 0;
								while((len = stream.read(tmp)) != -1) {
									outputBuffer.write(tmp, 0, len);
									tempRBytes += len;
									onLoading(count, tempRBytes);
								}
								outputBuffer.flush();
				            	onLoading(count, tempRBytes);
				            	ret = 200;
		            		} catch (IOException e) {
					        	ret = -1;
					        	// The partial file is removed so a later run without overwrite
					        	// won't take it for a finished download.
					        	imgFile.delete();
					        	ExceptionLogUtil.logException(e);
		            		} finally {
					        	if(stream != null) {
					        		try{
					        			stream.close();
					        		}catch(Exception e) {}
					        	}
					        	
					        	if(outputBuffer != null) {
					        		try{
					        			outputBuffer.close();
					        		}catch(Exception e) {}
					        	}
		            		}
		            	}
			        }

		        } catch (Exception e) {
		        	ret = -1;
		        	imgFile.delete();
		        }
				onFinished(ret);
			}
		}
	}

	private void onFinished(int ret) {
		LogUtil.d(TAG, "doTask:%s,ret:%d", _url, ret);
		if(_EventHandler != null && _handler != null) {
			Message msg = new Message();
			msg.what = HttpDownloadHandler.EVENT_FILE_DOWNLOAD_FINISH;
			// The task itself travels in the message so the receiver can read its url and save
			// path; arg1 carries the id and arg2 the result code.
			msg.obj = HttpFileDownloadTask.this;
			msg.arg1 = _id;
			msg.arg2 = ret;
			_EventHandler.sendMessage(msg);
		}
	}
	
	private void onLoading(long count, long rc) {
		if(_EventHandler != null && _handler != null) {
			Message msg = new Message();
			msg.what = HttpDownloadHandler.EVENT_FILE_DOWNLOADING;
			// Only the two sizes are sent; the id is read from the task's field on delivery.
			msg.obj = new long[] {count, rc};
			_EventHandler.sendMessage(msg);
		}
	}

	public interface HttpDownloadHandler {
		public static final int EVENT_FILE_DOWNLOAD_FINISH = 1;
		public static final int EVENT_FILE_DOWNLOADING = 2;
		/**
		 * @brief
		 * @param id by param
		 * @param ret result code
		 * @param url download url
		 * @param path save path
		 */
		public void onFileDownloadFinish(int id, int ret, String url, String path);
		public void onFileDownLoading(int id, long count, long finishedCount);
	}

	class MyHandle extends Handler {
		public void handleMessage(Message msg) {
			if(_handlerLife == null || _handlerLife.get() == null) {
				LogUtil.e(TAG, "onFileDownloadFinish,not found callback,maybe callback is dead!");
				return;
			}

			if(msg.what == HttpDownloadHandler.EVENT_FILE_DOWNLOAD_FINISH) {
				HttpFileDownloadTask task = (HttpFileDownloadTask)msg.obj;
				_handler.onFileDownloadFinish(msg.arg1, msg.arg2, task._url, task._savePath);
			} else if(msg.what == HttpDownloadHandler.EVENT_FILE_DOWNLOADING) {
				long[] obj = (long[])msg.obj;
				_handler.onFileDownLoading(_id, obj[0], obj[1]);
			}
		}
	}
	
}

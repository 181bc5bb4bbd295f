/*
 * Uploads an image file as a JPEG to _strUrl and hands the parsed JSON reply to the HttpJsonTask
 * callback. doTask sets _retCode to -1, runs uploadImage, stores its result in _data and fires the
 * callback, so listeners get a null _data on any failure, with _retCode left at -1 or set to a
 * non-200 HTTP status.
 */
package rc.letshow.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import rc.letshow.common.task.HttpJsonTask;

public class UploadIconTask extends HttpJsonTask {

	private String uri;

	public UploadIconTask(int taskName, String strUrl, String filePath) {
		super(taskName, strUrl);
		this.uri = filePath;
	}

	@Override
	public void cancelTask() {
		super.cancelTask();
	}

	@Override
	public void doTask() {
		_retCode = -1;
		_data = uploadImage();
		fireCallback();
	}

	private JSONObject uploadImage() {
		if (uri == null)
			return null;
		JSONObject object = null;

		try {
			HttpPost httpRequest = new HttpPost(_strUrl);
			HttpResponse httpResponse;
			HttpClient httpClient = new DefaultHttpClient();
			// decodeFile returns null for an unreadable or non-image file; the exception that
			// compress then throws is caught below, and the method returns null.
			Bitmap bm = BitmapFactory.decodeFile(uri);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);

			stream.flush();
			stream.close();
			byte[] buffer = stream.toByteArray();
			// The bytes are sent Base64-encoded in a form field named fileContent, with the
			// current time in milliseconds plus .jpg as fileName.
			String strContent = Base64.encodeToString(buffer, Base64.DEFAULT);

			List<NameValuePair> nvpList = new ArrayList<NameValuePair>(2);

			nvpList.add(new BasicNameValuePair("fileName", new Date().getTime() + ".jpg"));
			nvpList.add(new BasicNameValuePair("fileContent", strContent));

			httpRequest.setEntity(new UrlEncodedFormEntity(nvpList));
			try {
				httpResponse = httpClient.execute(httpRequest);

				_retCode = httpResponse.getStatusLine().getStatusCode();

				if (_retCode == 200) {
					// 请求和响应都成功了
					String strResult = EntityUtils.toString(httpResponse.getEntity());
					object = new JSONObject(strResult);
					bm.recycle();
				}
			} catch (Exception e) {
				bm.recycle();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return object;
	}
}

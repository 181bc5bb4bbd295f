/*
 * Reads the bundled area.txt asset, one comma-separated id and name per line, and replaces the
 * rows behind RcProvider.AREA_CONTENT_URI with them, then marks area info as initialised in
 * Configure.
 */
package rc.letshow.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.Configure;
import rc.letshow.common.task.Task;
import rc.letshow.database.RcProvider;
import rc.letshow.util.ExceptionLogUtil;

/**
 * @Description: 保存地址信息到数据库
 */
public class SaveAreaInfoTask extends Task {
	public SaveAreaInfoTask() {
		super(TaskConst.SaveAreaInfoTask);
	}

	public void doTask() {
        AssetManager am = AppApplication.getContext().getAssets();
        try {
    		InputStream is = am.open("area.txt");
    		BufferedInputStream bis = new BufferedInputStream(is);
    		BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
    		String record = null;
    		List<ContentValues> valuesList = new ArrayList<ContentValues>();
			while((record = reader.readLine()) != null) {
				// Only the first two fields are kept; a line without a comma throws, the catch
				// below logs it, and nothing is saved.
				String[] temps = record.split(",");
				ContentValues values = new ContentValues(2);
				values.put("area_id", temps[0]);
				values.put("area_name", temps[1]);
				valuesList.add(values);
			}
			
			// An empty asset leaves the table and the init flag untouched.
			if(valuesList.size() > 0) {
				saveAreas(valuesList);
				valuesList.clear();
			}
        } catch (Exception e) {
        	ExceptionLogUtil.logException(e);
        }
	}
	
	private void saveAreas(List<ContentValues> values) {
		ContentResolver resolver = AppApplication.getContext().getContentResolver();
		if(resolver != null) {
			Uri uri = RcProvider.AREA_CONTENT_URI;
			// Old rows are deleted before the bulk insert so repeated runs don't duplicate areas.
			resolver.delete(uri, null, null);
			resolver.bulkInsert(uri, values.toArray(new ContentValues[values.size()]));
			
			Configure.ins().setAreaInfoInit(true);
		}
	}
	
}

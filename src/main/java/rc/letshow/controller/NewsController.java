/*
 * Fetches the notice list from the client API and mirrors it into the news table of RcProvider for
 * the current user. It also marks rows read or deleted when the user opens or removes one.
 * fetchNews passes only a successful response (result 0) to DataBaseTask. That task bulk-inserts
 * the "data" array on a background thread and then trims the user's rows to the newest 50. The
 * fragment supplies the Activity used for content-resolver updates and navigation, so deleteNews
 * and lookNews need a controller that gc has not yet cleared.
 */
package rc.letshow.controller;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.LifeCycle;
import rc.letshow.api.WidgetApp;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.database.RcProvider;
import rc.letshow.database.model.News;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.SystemNewsActivity;
import rc.letshow.ui.fragments.NewsFragment;

public class NewsController extends BaseController{

	public static final String TAG = "NewsController";
	
	/**
	 * Holds the last DataBaseTask started; gc drops this reference but does not cancel the task.
	 */
	private AsyncTask<JSONObject, Void, Void> task;
	private NewsFragment fragment;
	
	public NewsController(NewsFragment newsFragment){

		LifeCycle.Track(TAG, this);
		fragment=newsFragment;
	}
	
	public void fetchNews(){
		WidgetApp.getInstance().getClientApi().PGetNotice(new HttpJsonTask.HttpResponseHandler() {
			
			@Override
			public void onHttpTaskResponse(int taskName, int retCode, JSONObject object) {
				// Responses for other task ids, null bodies and any result other than 0 are
				// ignored, and a missing result reads as -1. In those cases the table keeps its
				// old rows.
				if(TaskConst.FETCH_NEWS_INFOS == taskName && null != object){
					if(object.optInt("result", -1) == 0){
						task = new DataBaseTask();
						task.execute(object);
					}
				}
			}
		});
	}
	
	public void gc() {
		LifeCycle.UnTrack(this);
		fragment = null;
		TaskManager.getInstance().delTask(TaskConst.FETCH_NEWS_INFOS);
		task =null;
	}
	
	public void deleteNews(News news){
	    if(news != null){
	    	int id = news.getId();
    		// The row is not removed: it is flagged dirty and read, matched by the row _id equal
    		// to the news id.
    		ContentValues values = new ContentValues(2);
    		values.put("dirty", 1);
    		values.put("read", 1);
    		fragment.getActivity().getContentResolver().update(RcProvider.NEWS_CONTENT_URI, values, "_id"+"=?", new String[]{""+id});
	    }
	}
	
	public void lookNews(News news){
		Intent intent = new Intent(fragment.getActivity(), SystemNewsActivity.class);
		intent.putExtra("news", news);
		fragment.startActivity(intent);
		//read
		int id = news.getId();
		ContentValues values = new ContentValues(1);
		values.put("read", 1);
		fragment.getActivity().getContentResolver().update(RcProvider.NEWS_CONTENT_URI, values, "_id"+"=?", new String[]{""+id});
	}
	
	static class DataBaseTask extends AsyncTask<JSONObject, Void, Void>{

		@Override
		protected Void doInBackground(JSONObject... params) {
			// A response without a "data" array changes nothing; neither insert nor trim runs.
			JSONArray array = params[0].optJSONArray("data");
			if(null != array){
				insert(array);
				// The trim runs after the insert so that freshly inserted rows count toward the
				// 50-row cap.
				deleteInvalid();
			}
			return null;
		}
		
		/**
		 * Converts each array element to ContentValues and writes them all in one bulkInsert. An
		 * element that get() rejects with JSONException is skipped, while a null element ends the
		 * method early and discards every row collected so far.
		 */
		public void insert(JSONArray array){
			List<ContentValues> newsValues = new ArrayList<ContentValues>(array.length());
			int len = array.length();
			for (int i = 0; i < len; i++) {
				JSONObject json = null;
				try {
					json = (JSONObject) array.get(i);
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
				if(null == json){
					return ;
				}
				newsValues.add(getSingleNewsValue(json));
			}
			// An empty array, or one whose elements were all skipped, makes no provider call.
			if(newsValues.size() > 0){
				AppApplication.getContext().getContentResolver().bulkInsert(RcProvider.NEWS_CONTENT_URI, newsValues.toArray(new ContentValues[newsValues.size()]));
			}
		}
		
		/**
		 * Missing fields become 0 (id, time, startTime, endTime) or an empty string (data), and
		 * the nested data is stored as its JSON text. The uid ties the row to the signed-in user,
		 * so trimming stays per user.
		 */
		public ContentValues getSingleNewsValue(JSONObject jsonObject){
			ContentValues values = new ContentValues();
			values.put("_id", jsonObject.optInt("id"));
			values.put("time", jsonObject.optLong("time"));
			values.put("start_time", jsonObject.optLong("startTime"));
			values.put("end_time", jsonObject.optLong("endTime"));
			values.put("json", jsonObject.optString("data"));
			values.put("uid", UserInfoManager.getInstance().getMyInfo().getUid());
			return values;
		}
		
		private void deleteInvalid() {
			//delete the oldest news beyond the newest 50
			Cursor cursor = AppApplication.getContext().getContentResolver().query(RcProvider.NEWS_CONTENT_URI, new String[] {"_id"}, "uid = ?", new String[]{String.valueOf(UserInfoManager.getInstance().getMyInfo().getUid())}, "time asc");
			if(cursor != null && cursor.getCount() > 50){
			    int delNum = cursor.getCount() - 50;
			    cursor.moveToFirst();
				for (int i = 0; i < delNum; i++) {
					int itemID = cursor.getInt(cursor.getColumnIndex("_id"));
					// Each row is deleted through its own item URI, the authority path plus
					// news/<id>.
					AppApplication.getContext().getContentResolver().delete(Uri.withAppendedPath(RcProvider.AUTHORITY_URI, "news" + "/"+itemID), null, null);
					cursor.moveToNext();
				}
			}
			if(cursor != null){
				cursor.close();
			}
		}

	}
	
}

/*
 * Represents one row of the news table, fills it from cursors through a process-wide cache, and
 * passes it between components as a Parcelable. The news_id, time, start_time, end_time, type,
 * json and read setters also write their column into mValues, while _id, dirty, uid and the
 * derived message are kept only in fields. fromCursor parses the message from the json column, and
 * writeToParcel and the Parcel constructor must list fields in the same order.
 */
package rc.letshow.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.database.RcProvider;

public class News implements Parcelable {
    
    private int _id;
    private int mNewsId;
    private long mTime;
    private long mStarttime;
    private long mEndtime;
    private int mType;
    /**
     * Both strings default to empty, so a News whose json has no message key, or fails to parse,
     * reports an empty message.
     */
    private String mJson = "";
    private int mRead;
    private int dirty;
    private int uid;
    
    public static final Parcelable.Creator<News> CREATOR = new Creator<News>() {

        public News createFromParcel(Parcel source) {
            return new News(source);
        }

        public News[] newArray(int size) {
            return new News[size];
        }
    };
    
    private String message = "";
    private ContentValues mValues;
    /**
     * Shared by every fromCursor call and keyed by the row _id; no entry is removed in this class,
     * so each row read stays referenced.
     */
    private static SparseArray<News> CACHE;
    
    static {
        CACHE = new SparseArray<News>();
    }
    
    public News() {
        mValues = new ContentValues();
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them; adding a field means adding it
     * at the same place in both.
     */
    private News(Parcel in) {
        _id = in.readInt();
        mNewsId = in.readInt();
        mTime = in.readLong();
        mStarttime = in.readLong();
        mEndtime = in.readLong();
        mType = in.readInt();
        mJson = in.readString();
        mRead = in.readInt();
        dirty = in.readInt();
        uid = in.readInt();
        message = in.readString();
        mValues = in.readParcelable(ContentValues.class.getClassLoader());
    }
    
    public ContentValues getContentValues() {
        return mValues;
    }
    
    public int getId() {
        return _id;
    }
    
    public void setId(int _id) {
        this._id = _id;
    }
    
    public void setNewsId(int news_id) {
        mNewsId = news_id;
        mValues.put("news_id", news_id);
    }
    
    public int getNewsId() {
        return mNewsId;
    }
    
    public void setTime(long time) {
        mTime = time;
        mValues.put("time", time);
    }
    
    public long getTime() {
        return mTime;
    }
    
    public void setStarttime(long startTime) {
        mStarttime = startTime;
        mValues.put("start_time", startTime);
    }
    
    public long getStarttime() {
        return mStarttime;
    }
    
    public void setEndtime(long endTime) {
        mEndtime = endTime;
        mValues.put("end_time", endTime);
    }
    
    public double getEndtime() {
        return mEndtime;
    }
    
    public void setType(int type) {
        mType = type;
        mValues.put("type", type);
    }
    
    public int getType() {
        return mType;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public void setJson(String json) {
        mJson = json;
        mValues.put("json", json);
    }
    
    public String getJson() {
        return mJson;
    }
    
    public void setRead(int read) {
        mRead = read;
        mValues.put("read", read);
    }
    
    public int getRead() {
        return mRead;
    }
    
    public int getDirty() {
        return dirty;
    }
    
    public void setDirty(int dirty) {
        this.dirty = dirty;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * Expects the cursor on a row with all news columns. A second read of row 4 returns the same
     * instance as the first, so callers holding it see read, dirty and uid change under them.
     */
    public static News fromCursor(Cursor cursor) {
        News news = null;
        int id = cursor.getInt(cursor.getColumnIndex(RcProvider.NewsContent._ID));
        // Immutable fields are read once per row id; read state is refreshed every time
        if ((news = CACHE.get(id)) == null) {
            news = new News();
            news.setId(cursor.getInt(cursor.getColumnIndex(RcProvider.NewsContent._ID)));
            news.setNewsId(cursor.getInt(cursor.getColumnIndex("news_id")));
            news.setTime(cursor.getLong(cursor.getColumnIndex("time")));
            news.setStarttime(cursor.getLong(cursor.getColumnIndex("start_time")));
            news.setEndtime(cursor.getLong(cursor.getColumnIndex("end_time")));
            news.setType(cursor.getInt(cursor.getColumnIndex("type")));
            news.setJson(cursor.getString(cursor.getColumnIndex("json")));
            try {
                JSONObject json = new JSONObject(news.getJson());
                news.message = json.optString("message");
            } catch (JSONException e) {
                // On malformed json the stack trace is printed and message stays as it was, empty
                // for a new instance.
                e.printStackTrace();
            }
        } 
        // setRead also rewrites read in mValues of the cached instance, whereas dirty and uid only
        // change the fields.
        news.setRead(cursor.getInt(cursor.getColumnIndex("read")));
        news.setDirty(cursor.getInt(cursor.getColumnIndex("dirty")));
        news.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
        // Putting again for a cached id just replaces the entry with the same object.
        CACHE.put(id, news);
        return news;
    }
    
    /**
     * A null or empty cursor gives an empty list; a row id repeated within one cursor gives the
     * same cached object twice in the list.
     */
    public static List<News> listFromCursor(Cursor cursor) {
        List<News> newsList = new ArrayList<News>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                newsList.add(News.fromCursor(cursor));
            }
            while (cursor.moveToNext());
        }
        return newsList;
    }
    
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeInt(mNewsId);
        dest.writeLong(mTime);
        dest.writeLong(mStarttime);
        dest.writeLong(mEndtime);
        dest.writeInt(mType);
        dest.writeString(mJson);
        dest.writeInt(mRead);
        dest.writeInt(dirty);
        dest.writeInt(uid);
        dest.writeString(message);
        // The ContentValues is nested as a Parcelable, so the copy on the other side keeps the
        // pending column values.
        dest.writeParcelable(mValues, 0);
    }
    
}

/*
 * Holds one row of the area table and keeps a ContentValues copy in step: each setter stores the
 * field and puts the same value under its column name, so getContentValues is ready for an
 * RcProvider insert or update. Rows are read either from plain area columns or, with subTable set,
 * from columns prefixed "area_".
 */
package rc.letshow.database.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.database.RcProvider;

public class Area {
    
    private long mRowId;
    private String mAreaId;
    private String mAreaName;
    private ContentValues mValues;
    
    
    public Area() {
        mValues = new ContentValues();
    }
    
    public Area(Cursor cursor) {
        this(cursor, false);
    }
    
    /**
     * Because the setters are reused, an Area read from a cursor also carries _id in its
     * ContentValues.
     */
    public Area(Cursor cursor, boolean subTable) {
        mValues = new ContentValues();
        String prefix = subTable ? "area_" : "";
        setRowId(cursor.getLong(cursor.getColumnIndex(prefix + RcProvider.AreaContent._ID)));
        setAreaId(cursor.getString(cursor.getColumnIndex(prefix + "area_id")));
        setAreaName(cursor.getString(cursor.getColumnIndex(prefix + "area_name")));
    }
    
    public ContentValues getContentValues() {
        return mValues;
    }
    
    
    public Long getRowId() {
        return mRowId;
    }
    
    public void setRowId(long _id) {
        mRowId = _id;
        mValues.put(RcProvider.AreaContent._ID, _id);
    }
    
    public void setAreaId(String area_id) {
        mAreaId = area_id;
        mValues.put("area_id", area_id);
    }
    
    public String getAreaId() {
        return mAreaId;
    }
    
    public void setAreaName(String area_name) {
        mAreaName = area_name;
        mValues.put("area_name", area_name);
    }
    
    public String getAreaName() {
        return mAreaName;
    }
    
    /**
     * A null or empty cursor yields an empty list; otherwise the cursor is left past its last row
     * and is not closed here.
     */
    public static List<Area> listFromCursor(Cursor cursor) {
        List<Area> list = new ArrayList<Area>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                list.add(new Area(cursor));
            }
            while (cursor.moveToNext());
        }
        return list;
    }
    
}

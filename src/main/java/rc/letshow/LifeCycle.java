/*
 * Keeps a static map from object hash codes to tags, so objects can be registered with Track,
 * removed with UnTrack and logged with ListTrackObject. Entries are keyed by hashCode, so two
 * objects with equal hash codes share one entry. In that case the later tag replaces the earlier
 * one, and UnTrack on either removes it.
 */
package rc.letshow;

import java.util.HashMap;
import java.util.Map;

import rc.letshow.common.utils.LogUtil;

public  class LifeCycle {
	public static final String TAG = "LifeCycle";
	private static HashMap<Integer,String>  mObjectTrack = new HashMap<Integer,String>();

	public static void  Track(String tag,Object  obj ){
		int  hashCode = obj.hashCode();
		mObjectTrack.put(hashCode, tag);
	}

	public static void UnTrack(Object obj ){
		int hashCode = obj.hashCode();
		mObjectTrack.remove(hashCode);
	}

	public static void ListTrackObject(){
        LogUtil.i(TAG,"-------------------ListTrackObject begin-------------------");
		for (Map.Entry<Integer, String> entry : mObjectTrack.entrySet()) 
		{   
			Integer  id  = entry.getKey();
			String   tag = entry.getValue();
            LogUtil.w(TAG, "----->obj: %s,hasCode:%d", tag,id);
        }
        LogUtil.i(TAG,"-------------------ListTrackObject end-------------------");
	}
}

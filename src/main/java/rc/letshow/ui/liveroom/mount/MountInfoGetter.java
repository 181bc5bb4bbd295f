/*
 * Loads, chooses and buys mounts over the show plugin's proto API, and turns the replies into
 * listener callbacks. request, chooseMount and buyMount only send requests. Replies come back as
 * ShowEvents that EventBus delivers to onEventMainThread, which routes each one to a parse method
 * by event type. Parsing the init reply rebuilds the shop list, the owned list and the id map,
 * then calls onMountRequest. The constructor registers with EventBus and gc unregisters, so every
 * instance needs gc when it is discarded.
 */
package rc.letshow.ui.liveroom.mount;

import android.content.Context;
import android.util.SparseArray;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.manager.GoogleAnalyticsManager;
import rc.letshow.ui.R;

public class MountInfoGetter {
	private static final String TAG = MountInfoGetter.class.getSimpleName();
	
	public interface OnMountRequestListener {
		void onMountRequest(ArrayList<MountInfo> myMounts, ArrayList<MountInfo> shopMounts);
		void onChooseResult(int mountId, int status, String msg);
		void onBuyResult(int coin, String strCoin, boolean change, ArrayList<MountInfo> listener);
	}

	private OnMountRequestListener mMountListener;
	private ArrayList<MountInfo> _shopMounts, _myMounts;
	/**
	 * Version from the last successful init reply, sent back with each PInitMount. It is 0 until
	 * the first reply arrives.
	 */
	private int mountVersion;

	/**
	 * Mirrors _myMounts keyed by mount id for fast lookups. It is created, cleared and filled
	 * together with that list.
	 */
	private SparseArray<MountInfo> _myMountMap;

	public MountInfoGetter() {
        EventBus.getDefault().register(this);
	}

	public synchronized void request(TokenInfo token) {
		WidgetApp.getInstance().getShowPlugin().protoApi.PInitMount(mountVersion);
	}

	/**
	 * EventBus calls this on the main thread for every posted ShowEvent. Types not listed are
	 * ignored, and data is cast to JSONObject for the three mount replies.
	 */
	public void onEventMainThread(ShowEvent event) {
		if (ShowEvent.R_RInitMount == event.type) {
			JSONObject jsonObject = (JSONObject) event.data;
			parseMountInfo(jsonObject);
		} else if (ShowEvent.R_RChooseMount == event.type) {
			JSONObject jsonObject = (JSONObject) event.data;
			parseChooseInfo( jsonObject);
		} else if (ShowEvent.R_RBuyMount == event.type) {
			JSONObject jsonObject = (JSONObject) event.data;
			parseBuyInfo(jsonObject);
		}
	}

	public ArrayList<MountInfo> getMyMounts() {
		return _myMounts;
	}

	public ArrayList<MountInfo> getShopMounts() {
		return _shopMounts;
	}

	/**
	 * Without this call the default EventBus keeps a reference to the getter and keeps delivering
	 * events to it.
	 */
	public void gc() {
        EventBus.getDefault().unregister(this);
	}

	public void setOnMountRequestListener(OnMountRequestListener listener) {
		mMountListener = listener;
	}
	
	public void chooseMount(int mountId, TokenInfo token) {
        WidgetApp.getInstance().getShowPlugin().protoApi.PChooseMount(mountId);
	}
	
	public void buyMount(int mounId, int num, TokenInfo token) {
        WidgetApp.getInstance().getShowPlugin().protoApi.PBuyMount(mounId,num);
        GoogleAnalyticsManager.getInstance().gaSendEvent(GoogleAnalyticsManager.TrackerName.PAY_TRACKER,
                "購買坐騎","坐騎_" + mounId , num);
	}
	
	/**
	 * A null reply reports id -1 and status -1 with the generic exception message.
	 */
	private void parseChooseInfo( JSONObject jsonData) {
		final Context appContext = AppApplication.getContext();
        String chosenMount = null;
    	if (jsonData == null) {
        	if (mMountListener != null) {
        		mMountListener.onChooseResult(-1, -1, appContext.getResources().getString(R.string.exception_tip));
        	}
            return;
        }
        // A missing result key defaults to -1 here, so it takes the error path. The init parser
        // instead defaults to 0.
        int result = jsonData.optInt("result", -1);
    	if (result == 0) {
    		// A successful choice requests a fresh init, so the owned list and its statuses are
    		// reparsed and reported through onMountRequest.
    		WidgetApp.getInstance().getShowPlugin().protoApi.PInitMount(mountVersion);
    		int id = jsonData.optInt("id");
    		int status = jsonData.optInt("status");
    		mMountListener.onChooseResult(id, status, appContext.getString(R.string.choose_mount_success));
    	} else {
    		// error messages are looked up by result code
    		String resName = "choose_mount_error_" + result;
            // getIdentifier returns 0 when no such string exists. For example, result 5 looks up
            // choose_mount_error_5 and falls back to unknown_error if that string is absent.
            int resId = appContext.getResources().getIdentifier(resName,
                    "string", appContext.getPackageName());
            if (resId > 0) {
            	chosenMount = appContext.getResources().getString(resId);
            } else {
            	chosenMount = appContext.getResources().getString(R.string.unknown_error);
            }
            mMountListener.onChooseResult(-1, -1, chosenMount);
    	}
	}
	
	/**
	 * Mirrors parseChooseInfo. The result is reported as a coin balance and a message, together
	 * with the current owned list, which is still the list from before the refresh.
	 */
	private void parseBuyInfo(JSONObject jsonData) {
		final Context appContext = AppApplication.getContext();
        String buyMount = null;
    	if (jsonData == null) {
        	if (mMountListener != null) {
        		mMountListener.onBuyResult(-1, appContext.getResources().getString(R.string.exception_tip), false, _myMounts);
        	}
            return;
        }
        int result = jsonData.optInt("result", -1);
    	if (result == 0) {
    		WidgetApp.getInstance().getShowPlugin().protoApi.PInitMount(mountVersion);
    		int coinBalance = jsonData.optInt("coinBalance");
    		mMountListener.onBuyResult(coinBalance, appContext.getString(R.string.buy_mount_success), false ,_myMounts);
    	} else {
    		String resName = "buy_mount_error_" + result;
            int resId = appContext.getResources().getIdentifier(resName, "string", appContext.getPackageName());
            if (resId > 0) {
            	buyMount = appContext.getResources().getString(resId);
            } else {
            	buyMount = appContext.getResources().getString(R.string.unknown_error);
            }
            // The change flag is true only when the error result is 168.
            mMountListener.onBuyResult(-1, buyMount, result == 168, _myMounts );
    	}
	}

	public boolean isMyMountContains(int mountId){
		// Returns false before the first init reply, and whenever the owned list is empty.
		return _myMountMap != null && _myMountMap.size()!=0 && _myMountMap.indexOfKey(mountId)>=0;
	}

	private void parseMountInfo(JSONObject jsonData) {
		// optInt defaults to 0, so a reply without a result key is still parsed.
		if (jsonData == null || jsonData.optInt("result") != 0) {
			return;
		}
		
		mountVersion = jsonData.optInt("mountVersion", 0);
		
		// mount
    	int size = 0;
        JSONArray list = jsonData.optJSONArray("mountList");
        if (list != null) {
            size = list.length();
        }
        
        // If mountList is absent or empty, the shop list is not cleared: it keeps its previous
        // contents, or stays null before any non-empty list.
        if (size > 0) {
            if (_shopMounts == null) {
                _shopMounts = new ArrayList<MountInfo>(size);
            } else {
                synchronized (_shopMounts) {
                    _shopMounts.clear();
                }
            }
            
            // The loop walks backwards, so the shop list holds the server order reversed. For a
            // server list [a, b, c] it becomes [c, b, a].
            for (int j = size - 1; j >= 0; --j) {
            	JSONObject mountData = list.optJSONObject(j);
                MountInfo mountInfo = new MountInfo(mountData);
                synchronized (_shopMounts) {
                	_shopMounts.add(mountInfo);
				}
            }
        }
        
        // my mounts
        myMountGet(jsonData);
     // callback
        if (mMountListener != null) {
        	// The listener receives the same list objects this class owns. A later init clears and
        	// refills them in place.
        	mMountListener.onMountRequest(_myMounts, _shopMounts);
        }
	}

	/**
	 * Keeps only entries with status 0 or 2. After the first call, _myMounts and _myMountMap are
	 * never null, even when the reply has no myMount array.
	 */
	private void myMountGet(JSONObject jsonData) {
		JSONArray myMount = jsonData.optJSONArray("myMount");
    	int size = myMount == null ? 0 : myMount.length();
        if (_myMounts == null) {
            _myMounts = new ArrayList<MountInfo>();
            _myMountMap = new SparseArray<MountInfo>();
        } else {
            synchronized (_myMounts) {
                _myMounts.clear();
                _myMountMap.clear();
            }
        }
        
        for (int i = 0; i < size; ++i) {
        	JSONObject mountData = myMount.optJSONObject(i);
        	int status = mountData.optInt("status");
        	if (status == 0 || status == 2) {
        		MyMountInfo myMountInfo = new MyMountInfo(mountData);
        		synchronized (_myMounts) {
        			_myMounts.add(myMountInfo);
					_myMountMap.put(myMountInfo.id, myMountInfo);
				}
			}
		}
	}
}

/*
 * Keeps the app-wide gift catalogue and drives its download. updateGiftList creates a
 * GiftListGetter if needed, marks the state as downloading and starts it. The getter calls back
 * onGetGiftListRet, which stores the lists, sets STATE_OK and posts a B_GEET_GIFT_LIST event so
 * listeners read the data through the getters. onGetGiftItemComplete copies the senior and
 * exclusive lists out of the worker and then drops the worker.
 */
package rc.letshow.gift;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import rc.letshow.LifeCycle;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.model.gift.ClassifiedInfo;
import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.common.utils.LogUtil;

public class GiftManager {

    public static final String TAG = "GiftManager";

    public static final int STATE_IDLE = -1;  // 空闲
    public static final int STATE_OK = 0;
    public static final int STATE_DOWNLOADING_GIFTLIST = 1; // 正在拉取
    public static final int STATE_DOWNLOADING_GIFTITEM = 2; // 正在下载图片

    private int _state;
    private  GiftListGetter _giftListWorker;

    private List<ClassifiedInfo> _giftClassList; // 分类
    private List<PropItemInfo> _giftList; // 普通类型
    private List<PropItemInfo> _giftListExpired;
    private List<PropItemInfo> _seniorGiftList;
    private List<PropItemInfo> _exclusiveGiftList;

    private String _imageHost;

    private static GiftManager _instance;

    /**
     * Creates the shared instance on first use; after gc clears it, the next call builds a fresh
     * manager.
     */
    public static GiftManager getInstance() {
        if (_instance == null) {
            _instance = new GiftManager();
        }
        return _instance;
    }

    public GiftManager() {
        _state = STATE_IDLE;
        LifeCycle.Track(TAG,this);
    }

    public void gc() {
        LifeCycle.UnTrack(this);
        _instance = null;
    }

    public void init() {
        updateGiftList();
    }

    //获取礼物列表
    public void updateGiftList() {
        // A second call made while a fetch is running is ignored. onGetGiftListRet moves the state
        // to STATE_OK, and then the next call can start again.
        if(_state == STATE_DOWNLOADING_GIFTLIST){
            return; // 正在下载 退出。
        }

        if(_giftListWorker == null) {
            _giftListWorker = new GiftListGetter(this);
        }

        _state = STATE_DOWNLOADING_GIFTLIST;
        _giftListWorker.start();
        LogUtil.d(TAG, "updateGiftList");
    }

    //获取在线礼物图片相对路径
    public String getImageHost(){
        return _imageHost;
    }

    public List<PropItemInfo> getGiftList() {
        return _giftList;
    }

    public List<PropItemInfo> getSeniorGiftList(){
        // While the worker exists, its current list is returned. Once onGetGiftItemComplete nulls
        // the worker, the copy saved there is returned instead.
        return (_giftListWorker == null)? _seniorGiftList : _giftListWorker.getSeniorGiftList();
    }

    public List<PropItemInfo> getExclusiveGiftList(){
        return (_giftListWorker == null)? _exclusiveGiftList : _giftListWorker.getExclusiveGiftList();
    }

    /**
     * Linear search where the first match wins: the normal list, then expired, then senior and
     * exclusive; returns null if no list holds the id. Expired items are searched so that ids of
     * hidden gifts still resolve.
     */
    public PropItemInfo getGiftItem(int id) {
        if (_giftList != null) {
            for (PropItemInfo gi : _giftList) {
                if (gi.id == id) {
                    return gi;
                }
            }
        }

        if (_giftListExpired != null) {
            for (PropItemInfo gi : _giftListExpired) {
                if (gi.id == id) {
                    return gi;
                }
            }
        }
        // Senior and exclusive gifts are kept only in their own lists.
        for (List<PropItemInfo> list : Arrays.asList(getSeniorGiftList(), getExclusiveGiftList())) {
            if (list != null) {
                for (PropItemInfo gi : list) {
                    if (gi.id == id) {
                        return gi;
                    }
                }
            }
        }
        return null;
    }

    //------------- 回调处理

    public void onGetGiftListRet(String imageHost,List<ClassifiedInfo> classList,List<PropItemInfo> list,List<PropItemInfo> listExpired) {
        LogUtil.d(TAG,"onGetGiftListRet,class Count:%d,total count:%d",classList.size(),list.size());
        // 1 缓存数据
        this._imageHost = imageHost;
        this._giftList = list;
        this._giftClassList = classList;
        this._giftListExpired = listExpired;
        // 2 发通知
        _state = STATE_OK;

        // The event carries no payload; subscribers fetch the cached lists from this manager.
        EventBus.getDefault().post(new EventData(ClientEvent.B_GEET_GIFT_LIST, null));
    }

    public void onGetGiftItemComplete() {
        _state = STATE_OK;

        // 结束了
        if (_giftListWorker != null) {
            _seniorGiftList = _giftListWorker.getSeniorGiftList();
            _exclusiveGiftList = _giftListWorker.getExclusiveGiftList();
        }
        _giftListWorker = null;
    }

}

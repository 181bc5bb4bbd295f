/*
 * Profile editor for the current user. On a normal creation it takes the uid and login token from
 * the shared managers, builds a UserInfoController and adds a UserInfoDetailsFragment. The
 * nick/signature and area screens replace that fragment on the back stack. onSaveInstanceState
 * writes the uid, the token fields and the user's PersonInfo into the bundle. If the process is
 * recreated with UserInfoManager empty, onCreate uses that bundle to rebuild the token and
 * controller and to restore the info. Without a saved bundle it restarts the app. The PersonLogic
 * callbacks from the fragments go to the controller, or to TaskManager for cancelling an upload.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.Map;

import rc.letshow.AppApplication;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.UserInfoController;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.protocol.PersonLogic;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.fragments.UserInfoAreaFragment;
import rc.letshow.ui.fragments.UserInfoDetailsFragment;
import rc.letshow.ui.fragments.UserInfoNickFragment;
import rc.letshow.ui.model.PersonInfo;

public class UserInfoEditActivity extends BaseActivity implements PersonLogic {
	public static final String TAG = "UserInfoEditActivity";
    private UserInfoController _controller;

	/**
	 * The keys carry the class name as a prefix so they cannot collide with other entries in the
	 * same saved-state bundle.
	 */
	private static final String TOKEN_UID_KEY = "UserInfoEditActivityTOKEN_UID_KEY";
	private static final String TOKEN_TYPE_KEY = "UserInfoEditActivityTOKEN_TYPE_KEY";
	private static final String TOKEN_TOKEN_KEY = "UserInfoEditActivityTOKEN_TOKEN_KEY";
	private static final String TOKEN_KIND_KEY = "UserInfoEditActivityTOKEN_KIND_KEY";
	private static final String USERINFO_KEY = "UserInfoEditActivityUSERINFO";
	private static final String UID_KEY = "UserInfoEditActivityMY_UID";

	/**
	 * The token the controller is built with. onSaveInstanceState saves it field by field because
	 * it is not put into the bundle whole.
	 */
	private TokenInfo _tokenInfo;
	private long _myUid;
    
	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreate,savedInstanceState:%s", null == savedInstanceState ? "null" : savedInstanceState.toString());
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo_edit);
		
		final PersonInfo t = UserInfoManager.getInstance().getMyInfo();
		// UserInfoManager holds no info, so this branch rebuilds the state from the bundle. Unlike
		// the normal branch, it adds no fragment.
		if(null == t){//app重启过
			LogUtil.c(TAG,"onCreate,but getMyInfo is null!!!,app maybe been restarted");
			
			if(null == savedInstanceState ){//外面甚至没有获取用户信息
				LogUtil.c(TAG,"onCreate,getMyInfo is null,savedInstanceState is null!!!");
				// After the restart, onCreate returns with _controller still null. Later
				// PersonLogic calls then only log an error.
				AppApplication.getContext().restart(this, null);
				
				return;
			}
			
			// Bundle.getLong returns 0 for any missing key, so a bundle without these entries
			// gives a zero uid.
			_myUid = savedInstanceState.getLong(UID_KEY);
			
			_tokenInfo = new TokenInfo();
			_tokenInfo.uid = savedInstanceState.getLong(TOKEN_UID_KEY);
			_tokenInfo.type = savedInstanceState.getLong(TOKEN_TYPE_KEY);
			_tokenInfo.token = savedInstanceState.getString(TOKEN_TOKEN_KEY);
			_tokenInfo.kind = savedInstanceState.getString(TOKEN_KIND_KEY);
			
			PersonInfo p = savedInstanceState.getParcelable(USERINFO_KEY);

			// Puts the saved info back into the singleton, so later getMyInfo calls, including the
			// next onSaveInstanceState, find it again.
			UserInfoManager.getInstance().restoreMyInfoFromBundle(p);
			
			_controller = new UserInfoController(_tokenInfo);
			
			LogUtil.w(TAG,"onCreate,uid restore from savedInstanceState,%d!!!",_myUid);
		}else{
			_myUid = UserInfoManager.getInstance().getMyInfo().getUid();
			_tokenInfo = new TokenInfo(WidgetApp.getInstance().getApiCore().getLoginApi().getTokenInfo());
			
			_controller = new UserInfoController(_tokenInfo);
		
			UserInfoDetailsFragment infoFragment = new UserInfoDetailsFragment();
			Bundle bundle = new Bundle();  
			bundle.putLong("UserInfoDetailsFragmentUID_KEY", _myUid);
			infoFragment.setArguments(bundle);
			
			getSupportFragmentManager().beginTransaction()
			.add(R.id.container, infoFragment).commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Requires _tokenInfo and the user's info to be set. Both branches of onCreate that do not
		// return early set them.
		outState.putLong(UID_KEY, _myUid);
		
		outState.putLong(TOKEN_UID_KEY,_tokenInfo.uid);
		outState.putLong(TOKEN_TYPE_KEY,_tokenInfo.type);
		outState.putString(TOKEN_TOKEN_KEY,_tokenInfo.token);
		outState.putString(TOKEN_KIND_KEY,_tokenInfo.kind);

		PersonInfo p = UserInfoManager.getInstance().getMyInfo();
		outState.putParcelable(USERINFO_KEY, p);
		
		LogUtil.d(TAG,"uid:%d,nick:%s,img:%s" ,p.getUid(),p.getNick(),p.getFace());
		LogUtil.d(TAG, "onSaveInstanceState,outState:%s", null == outState ? "null" : outState.toString());
	}

	

	/**
	 * Replaces the details fragment with the nick/signature editor for the given category. The
	 * "edit" back-stack entry lets Back return to the details fragment.
	 */
	public  void editNickSign(String category){
		UserInfoNickFragment editFragment = UserInfoNickFragment.newInstance(category,_myUid);
		  FragmentManager fm = getSupportFragmentManager();
		  FragmentTransaction transaction = fm.beginTransaction();
		  transaction.replace(R.id.container, editFragment);
		  transaction.setCustomAnimations(R.anim.slide_left_in,R.anim.slide_left_out);
		  transaction.addToBackStack("edit");
		  transaction.commit();
	}
	
	/**
	 * Replaces the details fragment with the area editor for this uid, on a back-stack entry named
	 * "area".
	 */
	public  void changeArea(String originArea){
		UserInfoAreaFragment areaFragment = UserInfoAreaFragment.newInstance(_myUid);
		  FragmentManager fm = getSupportFragmentManager();
		  FragmentTransaction transaction = fm.beginTransaction();
		  transaction.replace(R.id.container, areaFragment);
		  transaction.setCustomAnimations(R.anim.slide_left_in,R.anim.slide_left_out);
		  transaction.addToBackStack("area");
		  transaction.commit();
	}

	@Override
	public void getUserInfo() {
		
	}
	
	/**
	 * _controller is null only when onCreate returned after restarting the app. In that case the
	 * request is logged and dropped.
	 */
	@Override
	public void editPropers(Map<String,Object> propers) {
		if(null != _controller){
			_controller.saveInfos(propers);
		}else{
			LogUtil.e(TAG, "editPropers,controler is null");
		}
	}

	@Override
	public void uploadIcon(String uri) {
		if(null != _controller){
			_controller.uploadIcon(_myUid,uri);
		}else{
			LogUtil.e(TAG, "uploadIcon,controler is null");
		}
	}
	
	@Override
	public void cancelUploadIcon(){
		// Removes the task registered under TaskConst.UPLOAD_USER_AVATAR in TaskManager. It does
		// not go through the controller, so it runs even when _controller is null.
		TaskManager.getInstance().delTask(TaskConst.UPLOAD_USER_AVATAR);
	}
	
	@Override
	public void deleteIcon(){
		if(null != _controller){
			_controller.deleteIcon(_myUid);
		}else{
			LogUtil.e(TAG, "deleteIcon,controler is null");
		}
	}
}

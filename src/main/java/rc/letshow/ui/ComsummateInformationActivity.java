/*
 * Collects a nickname, gender and optional avatar from a logged-in user, sends them to the client
 * API, then returns to LoginActivity. Gender and avatar come back from child activities through
 * onActivityResult, keyed by the three request codes. gender_, imageUri_ and avatarChosen_ hold
 * those choices until onSave reads them. The save button stays disabled until both text fields are
 * non-empty, which is rechecked on each text change. A SET_USER_INFO response with result 0 leads
 * to the login screen, and any other outcome shows a toast at the top; the avatar upload is fired
 * separately with no response handled here.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rc.letshow.AppCacheDir;
import rc.letshow.api.WidgetApp;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.manager.GoogleAnalyticsManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.task.TaskConst;
import rc.letshow.ui.component.AvatarView;

public class ComsummateInformationActivity extends CustomActionBarActivity 
implements TextWatcher,HttpJsonTask.HttpResponseHandler {
	private AvatarView avatarBtn_;
	private EditText genderEdit_;
	private EditText nickEdit_;
	private Button saveBtn_;
	private int gender_;
	private static final int REQUEST_GENDER = 1;
	private static final int REQUEST_AVATAR = 2;
	private static final int REQUEST_CROP = 3;
	/**
	 * The crop activity writes its output to this fixed cache file, and REQUEST_CROP reads it back
	 * through the file URI below.
	 */
	private static final String IMAGE_FILE_LOCATION = AppCacheDir.getAvatarCacheDir()+"temp1.jpg";
	private static final String URI_IMAGE_FILE_LOCATION = "file://"+IMAGE_FILE_LOCATION;
	/**
	 * Starts out pointing at the crop file and is replaced by the picked URI when an image arrives
	 * by way 2.
	 */
	private Uri imageUri_ = Uri.parse(URI_IMAGE_FILE_LOCATION);
	/**
	 * Set once a way 2 image is picked, even before its bitmap loads, or when the crop file
	 * decodes to a bitmap; onSave uploads imageUri_'s path only when this is true.
	 */
	private boolean avatarChosen_ = false;
	/**
	 * Pixel size requested from the crop activity for both outputX and outputY, with a 1:1 aspect.
	 */
	private int crop = 120;
	@Override
	protected void onSetContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_comsummate_information);
		GoogleAnalyticsManager.getInstance().gaSendViewHit("完善信息");
	}

	@Override
	protected void onAfterSetContentView(Bundle savedInstanceState) {
		getCustomActionBarTitleView().setText(R.string.consummate_information);
		avatarBtn_ = (AvatarView) findViewById(R.id.avatar);
		genderEdit_ = (EditText) findViewById(R.id.gender);
		nickEdit_ = (EditText) findViewById(R.id.nick);
		nickEdit_.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
		genderEdit_.addTextChangedListener( this );
		nickEdit_.addTextChangedListener( this );
		
		// Gaining focus opens the gender picker, so the field acts as a button; the picked value
		// is written back under REQUEST_GENDER.
		genderEdit_.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean arg1) {
				if( arg1 )
				{
					startActivityForResult( new Intent( ComsummateInformationActivity.this,
							 GenderSelectActivity.class ), REQUEST_GENDER );
				}
			}
		});
		// The action-bar return and the back key both leave for the login screen instead of simply
		// closing.
		getCustomActionBarReturnView().setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				gotoLoginActivity();
			}});
		saveBtn_ = (Button) findViewById( R.id.save );
		updateSaveBtn();
	}

	private void updateSaveBtn()
	{
		// The gender field is only filled from the picker result, so both checks together require
		// a picked gender and a typed nickname.
		saveBtn_.setEnabled( (nickEdit_.getText().length() > 0 && genderEdit_.getText().length() > 0));
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt)
	{
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			gotoLoginActivity();
		}
		return super.onKeyDown(keyCode, evt);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled results are ignored, so earlier choices stay as they were.
		if (RESULT_OK==resultCode)
		{ 
			if ( requestCode == REQUEST_AVATAR )
			{
				int way = data.getIntExtra("avatar_way", 0);
				// Way 1 sends the picked image to the crop activity, which writes to the fixed file;
				// REQUEST_CROP points imageUri_ there and reads the bitmap back. Any way other than 1 or 2 is
				// ignored.
				if(way == 1){
					Uri imageUri = data.getData();
					if ( imageUri != null )
					{
						Intent intent = new Intent("com.android.camera.action.CROP");   
					    intent.setDataAndType(imageUri, "image/*");   
					    intent.putExtra("crop", "true");   
					    intent.putExtra("aspectX", 1);   
					    intent.putExtra("aspectY", 1);   
					    intent.putExtra("outputX", crop);   
					    intent.putExtra("outputY", crop);   
					    intent.putExtra("return-data", true);
					    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(URI_IMAGE_FILE_LOCATION));
					    startActivityForResult(intent, REQUEST_CROP);
					}
				}else if(way == 2){
					Bitmap bm = null;
					Uri picked = data.getData();
					if ( picked != null )
					{
						imageUri_ = picked;
						avatarChosen_ = true;
						try
						{
							// A decode failure is only printed; avatarChosen_ stays true and
							// imageUri_ keeps the picked URI.
							bm = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri_);
						}
						catch(Exception e)
						{
							
							e.printStackTrace();
						}	
					}
						
					if( bm != null )
						avatarBtn_.setImageDrawable( new BitmapDrawable(getResources(),bm));
				}
			}
			else if( requestCode == REQUEST_CROP )
			{
				Bitmap bm = null;
				// Reset to the crop file because the crop activity wrote its output there.
				imageUri_ = Uri.parse(URI_IMAGE_FILE_LOCATION);
				try
				{
					bm = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri_);
				}
				catch(Exception e)
				{	
					e.printStackTrace();
				}
				avatarChosen_ = bm != null;
					
				if( bm != null )
					avatarBtn_.setImageDrawable( new BitmapDrawable(getResources(),bm));
			}
			else if( requestCode == REQUEST_GENDER )
			{
				// 1 shows man; any other value, including the default 0, shows woman.
				gender_ = data.getIntExtra("GENDER" , 0);
				genderEdit_.setText( (gender_ == 1)?R.string.man:R.string.woman );
			}
		}
		
	}
	
	public void onAvatar( View v )
	{	
		startActivityForResult(new Intent( ComsummateInformationActivity.this , 
				ImageSelectActivity.class ),REQUEST_AVATAR );		
	}
	
	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		updateSaveBtn();
	}
	
	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}
	
	@Override
	public void afterTextChanged(Editable arg0) {
	} 
	
	/**
	 * Scales each axis separately to the avatar view's measured size, so the aspect ratio can
	 * change: a 240x120 bitmap shown in a 120x120 view gets scales 0.5 and 1.0. The result is
	 * copied into a mutable ARGB_8888 bitmap.
	 */
	public Bitmap scaleBitmap(Bitmap  bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		float scaleWidth = (float)avatarBtn_.getMeasuredWidth() / width;
		float scaleHeight = (float)avatarBtn_.getMeasuredHeight() / height;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		
		Bitmap backgroundBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
				.copy(Bitmap.Config.ARGB_8888, true);
		return backgroundBmp;
    }
	
	@Override
	protected boolean isNeedLogin(){
		return true;
	}
	
	public void onGenderSelect( View v )
	{
		startActivityForResult(new Intent( ComsummateInformationActivity.this , 
				GenderSelectActivity.class ), REQUEST_GENDER );
	}
	
	public void onSave( View v )
	{
		findViewById( R.id.login_loading ).setVisibility( View.VISIBLE );
		Map< String , Object > propers = new HashMap< String , Object >();
		propers.put("uid",UserInfoManager.getInstance().getMyInfo().getUid());
		// gender_ is 0 until a picker result arrives, but the save button stays disabled until the
		// gender field has text.
		propers.put("sex", gender_ );
		propers.put("nick", nickEdit_.getText().toString() );
		WidgetApp.getInstance().getClientApi().PSetUserInfo(propers, this);
		// The upload gets imageUri_'s path: the crop file's path after cropping, or the path part
		// of the picked URI for way 2.
		if ( avatarChosen_ )
			WidgetApp.getInstance().getClientApi().PUpdateHeadPhoto(UserInfoManager.getInstance().getMyInfo().getUid(),
					imageUri_.getPath());
		
	}
	
	public void onHttpTaskResponse(int taskName, int retCode, JSONObject object) {
		// The loading view is hidden on every response, whatever the task name.
		findViewById( R.id.login_loading ).setVisibility( View.GONE );
		if ( TaskConst.SET_USER_INFO == taskName) {
			if ( object == null ) {
				showToast( "資料修改失敗");
			} else {
				// A missing result key defaults to -1 and counts as failure.
				int result = object.optInt("result", -1);
				if ( result != 0 ) {
					showToast( "資料修改失敗");
				} else {
					gotoLoginActivity();
				}
			}
		}
	}

	private void showToast( String text )
	{
		// The custom toast view is placed at the top and widened to the full screen width.
		Toast toast = new Toast( this );
		View toastView = this.getLayoutInflater().inflate(R.layout.register_toast, null);
		TextView textView = (TextView) toastView.findViewById(R.id.textView);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		textView.setText( text );
		toast.setGravity (Gravity.TOP, 0,  0);
		toast.setView( toastView );
		textView.setMinimumWidth(dm.widthPixels);
		toast.show();
	}
	private void gotoLoginActivity()
	{
		Intent intent = new Intent( ComsummateInformationActivity.this , LoginActivity.class );
		// CLEAR_TOP reuses a LoginActivity already in the back stack and removes any activities
		// above it; finish() ends this screen in either case.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
}

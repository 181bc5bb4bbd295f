/*
 * Shows and edits one user's profile: nickname, sign, sex, birthday, area and avatar, for the uid
 * passed in the arguments. onViewCreated binds cached PersonInfo first and rebinds when
 * UserInfoManager delivers an update. Nick, sign and area edits go to the host activity, which is
 * cast to UserInfoEditActivity. Birthday, sex, avatar and delete requests go to the host cast to
 * PersonLogic, so the host must be both. For the avatar, PhotoDialogFragment posts EventData codes
 * on EventBus; the camera, gallery and crop results then reach onActivityResult and end in an
 * upload. The upload shows a loading dialog and a 60 s timeout, which the avatar-uploaded
 * ClientEvent clears.
 */
package rc.letshow.ui.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import rc.letshow.AppCacheDir;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.database.RcProvider;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.protocol.PersonLogic;
import rc.letshow.ui.R;
import rc.letshow.ui.UserInfoEditActivity;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.Alert;
import rc.letshow.util.Util;

/**
 * 用户信息详细资料编辑
 * 昵称、个人简介、位置、性别、头像、生日
 */
public class UserInfoDetailsFragment extends Fragment implements View.OnClickListener
{

    public static final String TAG = "UserInfoDetailsFragment";
    /**
     * Argument key for the uid. onCreate reads it with getLong, so an arguments Bundle without
     * this key yields uid 0, and a fragment created with no arguments at all fails there.
     */
    public static final String UID_KEY  = TAG +"UID_KEY";

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult. PICK is a gallery
     * pick that is cropped while picking and written to imageUri. CAMERA is a photo written to
     * imageUri that still needs cropping. PHOTO_PICKED_WITH_DATA is the crop result written to
     * cropImageUri.
     */
    private static final int PICK = 1001;
    private static final int CAMERA = 1003;
    private static final int PHOTO_PICKED_WITH_DATA = 1006;


    /**
     * Keys for showDialog: one opens the birthday date picker, the other the sex chooser.
     */
    private static final int MY_DATE_DIALOG_ID = 1;
    private static final int MY_SEX_DIALOG_ID = 2;


    private long _uid ;
    /**
     * Side length in pixels for both crop requests; with a 1:1 aspect the output is 150x150.
     */
    private int crop = 150;
    /**
     * The camera and gallery flows both write to this same temporary file, so a new capture
     * overwrites the previous one.
     */
    private static final String IMAGE_FILE_LOCATION = AppCacheDir.getAvatarCacheDir() + "temp.jpg";// 临时图片位置
    private static final String CROP_IMAGE_FILE_LOCATION = AppCacheDir.getAvatarCacheDir() + "temp1.jpg";// 临时裁剪图片位置
    /**
     * File URIs passed as EXTRA_OUTPUT so the external apps write into the cache files instead of
     * returning bitmap data.
     */
    private Uri imageUri = Uri.parse("file://" + IMAGE_FILE_LOCATION);
    private Uri cropImageUri = Uri.parse("file://" + CROP_IMAGE_FILE_LOCATION);
    /**
     * Also serves as a liveness flag: onDestroyView sets it to null, and the update callback skips
     * rebinding when it is null.
     */
    private PersonInfo userInfo;


    //view
    private AvatarView iv_icon;
    private TextView tv_nick;
    private TextView tv_sign;
    private TextView tv_sex;
    private TextView tv_birthday;
    private TextView tv_location;
    /**
     * Kept so that upload events, the timeout and cancelUploadIcon can dismiss it; it is reset to
     * null after each dismiss.
     */
    private DialogFragment uploadDialog;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        LogUtil.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        _uid = getArguments().getLong(UID_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        LogUtil.d(TAG, "onCreateView");
        // Registered here and unregistered in onDestroyView, so both event handlers, which call
        // getView(), only run while the view exists.
        EventBus.getDefault().register(this);
        return inflater.inflate(R.layout.fragment_user_info_details,container,false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        LogUtil.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // getView() is already set in onViewCreated, so the click targets can be looked up here.
        initClickListener();
        iv_icon = (AvatarView)getView().findViewById(R.id.iv_avatar);
        tv_nick = (TextView)getView().findViewById(R.id.tv_nick);
        tv_sign = (TextView)getView().findViewById(R.id.tv_sign);
        tv_sex = (TextView)getView().findViewById(R.id.tv_sex);
        tv_birthday = (TextView)getView().findViewById(R.id.tv_birthday);
        tv_location = (TextView)getView().findViewById(R.id.tv_location);

        // Binds the cached info at once below, then asks for fresh data; the callback replaces
        // userInfo and rebinds only while userInfo is still non-null.
        userInfo = UserInfoManager.getInstance().getBaseInfo(_uid);
        UserInfoManager.getInstance().updateUserInfo(_uid, new UserInfoManager.UserBaseInfoListener() {
            @Override
            public void onUserBaseInfoUpdate(long uid, PersonInfo personInfo, boolean fromCache) {
                // userInfo为空说明界面已销毁
                if(userInfo != null)
                {
                    userInfo = personInfo;
                    bindDataView();
                }
            }
        });
        bindDataView();
    }

    /**
     * The view ids registered here must match the cases handled in onClick.
     */
    public void initClickListener()
    {
        getView().findViewById(R.id.ll_user_photo).setOnClickListener(this);
        getView().findViewById(R.id.iv_avatar).setOnClickListener(this);
        getView().findViewById(R.id.ll_user_nick).setOnClickListener(this);
        getView().findViewById(R.id.ll_user_bd).setOnClickListener(this);
        getView().findViewById(R.id.ll_user_sex).setOnClickListener(this);
        getView().findViewById(R.id.ll_user_sign).setOnClickListener(this);
        getView().findViewById(R.id.ll_user_location).setOnClickListener(this);
        getView().findViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Fills every text view and the avatar from userInfo, so userInfo must be non-null here.
     */
    private void bindDataView()
    {
        setIconPic(false);

        tv_nick.setText(userInfo.getNick());
        tv_sign.setText(userInfo.getSign());
        // Sex 1 shows 男 and any other value shows 女, which matches saveSex: the first item saves 1
        // and the second saves 0.
        tv_sex.setText(userInfo.getSex()==1?"男":"女");

        // Looks up the display name of the area by area_id and takes area_name from the first row.
        // If there is no row, tv_location keeps whatever text it had.
        Cursor cursor = getActivity().getContentResolver().query(RcProvider.AREA_CONTENT_URI,null, "area_id=?", new String[]{userInfo.getArea()},null);
        if(cursor!=null&& cursor.moveToFirst())
        {
            tv_location.setText(cursor.getString(cursor.getColumnIndex("area_name")));
        }
        // The cursor is closed whether or not a row was found.
        if(cursor!=null){cursor.close();}


        // Expects a yyyyMMdd string of at least 8 characters; a shorter string makes substring
        // throw StringIndexOutOfBoundsException.
        String bdstr = userInfo.getBirthdayString();

        String y = bdstr.substring(0,4);
        String m = bdstr.substring(4,6);
        String d = bdstr.substring(6,8);
        // 生日按 yyyy/MM/dd 格式显示
        bdstr = String.format("%s/%s/%s",y,m,d);
        tv_birthday.setText(bdstr);

    }

    /**
     * Loads the avatar by uid, narrowed to int. refreshCache is true only after a successful
     * upload; bindDataView passes false.
     */
    private void setIconPic(boolean refreshCache) {

        userInfo.getFace();
        iv_icon.loadAvatar((int)userInfo.getUid(),refreshCache);
    }



    @Override
    public void onDestroyView()
    {
        LogUtil.d(TAG, "onDestroyView");
        EventBus.getDefault().unregister(this);
        // Removes any pending upload timeout so it cannot fire after the view is gone. Nulling
        // userInfo then stops the pending update callback from rebinding.
        getView().removeCallbacks(uploadTimeout);
        userInfo = null;
        super.onDestroyView();
    }


    /**
     * greenrobot EventBus delivers onEventMainThread methods on the main thread, so views can be
     * touched directly.
     */
    public void onEventMainThread(ClientEvent event)
    {

        LogUtil.d(TAG,"onEventMainThread,type:%d",event.type);
        if(ClientEvent.B_MY_INFO_UPDATE == event.type)
        {
            if(uploadDialog != null && uploadDialog.isVisible()) {
                uploadDialog.dismiss();
                uploadDialog = null;
            }
            //更新显示
            PersonInfo info = UserInfoManager.getInstance().getMyInfo();
            if(info != null) {
                userInfo = info;
                bindDataView();
            }
        }else if(event.type == ClientEvent.R_MY_AVATAR_UPLOADED)
        {
            //上传结果
            if(uploadDialog != null && uploadDialog.isVisible()) {
                uploadDialog.dismiss();
                uploadDialog = null;
                }

            // Cancels the timeout so a late timer cannot also show a retry dialog after a real
            // result.
            getView().removeCallbacks(uploadTimeout);
            // event.data must be an Integer. 0 means success; any other code goes to
            // showRetryDialog, which maps the known codes to a reason.
            int result = (Integer)event.data;
            if(result == 0)
            {
                // 成功 local cache
                setIconPic(true);
            }else {
                //失败
                showRetryDialog(result);
            }
        }
    }

    /**
     * Receives the codes posted by PhotoDialogFragment: 5003 gallery, 5004 camera and 5005 delete.
     * Code 4007 is accepted but does nothing.
     */
    public void onEventMainThread(EventData data) {
        if (4007 == data.type)
        {

        } else if (5005 == data.type) {
            deleteUserIcon();
        } else if (5004 == data.type)    //相机拍摄
        {
            getCameraPhoto();
        } else if (5003 == data.type)  //相册选择
        {
            getLibraryPhoto();
        }
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                getActivity().finish();
                break;
            case R.id.iv_avatar:
            case R.id.ll_user_photo:
                getCropPhoto();    //修改头像
                break;
            case R.id.ll_user_nick:
                //昵称
                ((UserInfoEditActivity)getActivity()).editNickSign(getString(R.string.nick));
                break;
            case R.id.ll_user_bd:
                //生日
                showDialog(MY_DATE_DIALOG_ID);
                break;
            case R.id.ll_user_sex:
                //性别
                showDialog(MY_SEX_DIALOG_ID);
                break;
            case R.id.ll_user_location:
                //位置
                ((UserInfoEditActivity)getActivity()).changeArea(userInfo.getArea());
                break;
            case R.id.ll_user_sign:
                //个人简介
                ((UserInfoEditActivity)getActivity()).editNickSign(getString(R.string.sign));
                break;
        }
    }


    /**
     * 修改用户头像
     */
    private void getCropPhoto()
    {
        // The delete button is offered only when face is non-empty and is not the default image
        // path.
        PhotoDialogFragment dialogFragment = PhotoDialogFragment.newInstance(!TextUtils.isEmpty(userInfo.getFace())
                && !userInfo.getFace().equals("/img/default_face.png"));
        dialogFragment.show(getChildFragmentManager(), "photo");
    }

    private void getCameraPhoto() {
        // The full photo is saved to imageUri; the CAMERA result then sends that URI to the crop
        // intent.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, CAMERA);
    }

    private void getLibraryPhoto() {
        // A gallery pick with crop extras, so the picked image is cropped 1:1 to 150x150 and saved
        // to imageUri. The PICK result uploads it without a second crop step.
        Intent innerIntent = new Intent(Intent.ACTION_PICK);
        innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        // 调取系统剪切头像程序
        innerIntent.putExtra("crop", "true");
        innerIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        innerIntent.putExtra("return-data", false);
        innerIntent.putExtra("aspectX", 1);
        innerIntent.putExtra("aspectY", 1);
        innerIntent.putExtra("outputX", crop);
        innerIntent.putExtra("outputY", crop);
        // 跳转到系统裁剪图片
        startActivityForResult(innerIntent, PICK);
    }

    /**
     * 移除用户头像
     */
    private void deleteUserIcon() {
        ((PersonLogic)getActivity()).deleteIcon();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK, and unknown request codes, are ignored.
        LogUtil.d(TAG, "onActivityResult,requestCode:%d,resultCode:%d", requestCode, resultCode);
        if (requestCode == PICK && resultCode == Activity.RESULT_OK) {
            // 图片选取成功，直接上传
            uploadIcon(IMAGE_FILE_LOCATION);
        }else if (requestCode == CAMERA && resultCode == Activity.RESULT_OK) {
            // 拍照并选取成功,传给裁剪程序
            doCropPhoto(imageUri);
        } else if (requestCode == PHOTO_PICKED_WITH_DATA && resultCode == Activity.RESULT_OK) {
            // 裁剪成功，直接上传
            uploadIcon(CROP_IMAGE_FILE_LOCATION);
        }
    }

    /**
     * Remembers the last uploaded path so the retry button can upload the same file again.
     */
    String uploadImageUri = "";
    private void uploadIcon(String imageUri)
    {
        uploadImageUri = imageUri;
        // The loading dialog cannot be cancelled; it closes on a result event, a my-info update,
        // the timeout, or cancelUploadIcon.
        uploadDialog = Alert.showNoCancelableLoading(getActivity(),getString(R.string.uploading),null);
        ((PersonLogic)getActivity()).uploadIcon(imageUri);
        // If no result event arrives within 60000 ms (60 s), uploadTimeout cancels the upload and
        // shows the retry dialog with code -1.
        getView().postDelayed(uploadTimeout, 60000);
    }

    /**
     * 调用系统裁剪头像程序
     */
    protected void doCropPhoto(Uri uri) {
        // The crop writes its output to cropImageUri, and the PHOTO_PICKED_WITH_DATA result
        // uploads it from CROP_IMAGE_FILE_LOCATION.
        Intent intent = getCropImageIntent(uri);
        startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
    }

    /**
     * Constructs an intent for image cropping. 调用图片剪辑程序
     */
    public Intent getCropImageIntent(Uri uri) {
        // Asks for a 1:1 crop, scaled to crop x crop pixels, written as JPEG to cropImageUri
        // rather than returned in the result data.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", crop);
        intent.putExtra("outputY", crop);
        intent.putExtra("return-data", false);
        intent.putExtra("scale", true);
        // 裁剪结果保存到cropImageUri
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        return intent;
    }

    /**
     * 头像上传等待超时处理
     */
    private Runnable uploadTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            // Cancels through the host first, which also dismisses the loading dialog, then offers
            // a retry with the timeout code.
            cancelUploadIcon();
            showRetryDialog(-1);
        }
    };
    /**
     * Maps a result code to a bracketed reason. -1 is network error or timeout, -2 is server
     * error, and 2061, 2062 and 2064 are server codes. Unknown codes give an empty reason.
     */
    private void showRetryDialog(int error_code)
    {
        String err = "";
        switch (error_code)
        {
            case -1:
                //网络错误或超时
                err = "("+ getString(R.string.net_error) +")";
                break;
            case 2062:
                //图片太大
                err = "("+ getString(R.string.image_too_big)+")";
                break;
            case 2064:
                //请求错误
                err = "("+ getString(R.string.request_error)+")";
                break;
            case 2061:
                //错误的图片格式
                err = "("+getString(R.string.image_format_error)+")";
                break;
	    case -2:
		err = "(" + getString(R.string.server_error) + ")";
		break;
            default:
                err = "";
                break;
        }
        // For example, code 2062 puts "(" plus the image_too_big text plus ")" into the
        // upload_icon_error format.
        String tips = String.format(getString(R.string.upload_icon_error),err);
        final AlertDialog dialog = Alert.show(getActivity(),getString(R.string.error),tips, getString(R.string.conform), getString(R.string.cancel), null, null);
        dialog.setPositiveClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                // The retry calls uploadIcon again, which shows a new loading dialog and starts a
                // new 60 s timeout.
                uploadIcon(uploadImageUri);

            }
        });
    }


    /**
     * DatePicker months are 0-based, hence the +1. For example, (1990, 4, 12) becomes "19900512",
     * the same yyyyMMdd form that bindDataView slices.
     */
    public void saveBirthday(int year, int monthOfYear, int dayOfMonth)
    {
        Map<String, Object> m = new HashMap<String, Object>(2);

        String v = String.format("%d%02d%02d", year, monthOfYear +1, dayOfMonth);

        m.put("birthday", v);
        // The uid goes in the same map as the changed field; editPropers on the host receives
        // both.
        m.put("uid", userInfo.getUid());
        ((PersonLogic)getActivity()).editPropers(m);
    }


    public void saveSex(int sex)
    {
        Map<String, Object> m = new HashMap<String, Object>(2);

        // Sex is sent as a string: "1" for 男 and "0" for 女.
        m.put("sex", String.valueOf(sex));
        m.put("uid", userInfo.getUid());
        ((PersonLogic)getActivity()).editPropers(m);
    }

    public  void showDialog(int key)
    {


        switch (key)
        {
            case MY_DATE_DIALOG_ID:
                // The deprecated Date getters give years since 1900 and a 0-based month, which
                // matches DatePickerDialog's 0-based month argument.
                Date date = userInfo.getBirthday();
                int year        =  date.getYear() + 1900;
                int month   =  date.getMonth();
                int day                 =  date.getDate();
                DatePickerDialog dateDlg = new DatePickerDialog(getActivity(),
                                                new DatePickerDialog.OnDateSetListener(){
                                                    @Override
                                                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                                                        // i, i1 and i2 are the year, the 0-based month and
                                                        // the day, passed straight to saveBirthday.
                                                        saveBirthday(i,i1,i2);
                                                    }},
                        year,month,day);
                dateDlg.setMessage("修改生日");
                dateDlg.show();
                break;

            case MY_SEX_DIALOG_ID:
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                // Item index 0 saves 1 and index 1 saves 0, consistent with how bindDataView shows
                // sex.
                String[] ary = {"男","女"};
                builder.setItems(ary, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case 0:
                                saveSex(1);
                                break;
                            case 1:
                                saveSex(0);
                                break;
                            default:
                                dialog.dismiss();
                                break;
                        }
                    }
                });
                builder.show();
                break;
            default:break;
        }
    }

    /**
     * Cancel upload icon.
     */
    public void cancelUploadIcon() {
        ((PersonLogic)getActivity()).cancelUploadIcon();
        // Dismisses only a visible dialog and then drops the reference, so a later check does not
        // touch a dismissed dialog.
        if(uploadDialog != null && uploadDialog.isVisible()) {
            uploadDialog.dismiss();
            uploadDialog = null;
        }
    }


    /**
     * The dialog for choosing, taking or deleting the avatar photo.
     */
    public static class PhotoDialogFragment extends DialogFragment implements
            View.OnClickListener {
        /**
         * Whether to show the delete button; read back from the arguments in onCreate.
         */
        private boolean bShowDelBtn;

        /**
         * Create instance of a dialog.
         */
        static PhotoDialogFragment newInstance(boolean bShowDelBtn) {
            PhotoDialogFragment f = new PhotoDialogFragment();
            Bundle args = new Bundle();
            // Stored in the arguments rather than a field, so the flag is available again when the
            // framework recreates the dialog.
            args.putBoolean("bShowDelBtn", bShowDelBtn);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            bShowDelBtn = getArguments().getBoolean("bShowDelBtn");
            setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.dialog_photo, container, false);

            // Centers the window horizontally and sets x to the screen width and y to the screen
            // height minus 250dp. The minimum width makes the content span the screen width.
            final Window window = getDialog().getWindow();
            window.setGravity(Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams params = window.getAttributes();
            params.x = Util.screenWidth;
            params.y = Util.screenHeight - Util.dip2px(getActivity(), 250);
            v.setMinimumWidth(Util.screenWidth);
            window.setAttributes(params);
            // Without the delete option, the delete button and its divider are hidden and the
            // take-photo button gets the background for the last row.
            if (!bShowDelBtn) {
                v.findViewById(R.id.delete).setVisibility(View.GONE);
                v.findViewById(R.id.delete_line).setVisibility(View.GONE);
                v.findViewById(R.id.tv_take_photo).setBackgroundResource(
                        R.drawable.dialog_btn_background_left_right_b);
            }
            return v;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Click listeners are attached in onStart, once getView() returns the inflated layout.
            getView().findViewById(R.id.tv_choose_photo).setOnClickListener(this);
            getView().findViewById(R.id.tv_take_photo).setOnClickListener(this);
            getView().findViewById(R.id.delete).setOnClickListener(this);
            getView().findViewById(R.id.cancel).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Cancel and unknown ids leave action at 0, so nothing is posted; the dialog is
            // dismissed in every case.
            int action = 0;
            switch (v.getId()) {
                case R.id.tv_choose_photo:
                    action = 5003;
                    break;
                case R.id.tv_take_photo:
                    action = 5004;
                    break;
                case R.id.delete:
                    action = 5005;
                    break;
                case R.id.cancel:
                    break;
                default:
                    break;
            }

            if (action != 0) {
                // Posted on the default EventBus and handled by the enclosing fragment's
                // onEventMainThread(EventData) while it is registered.
                EventBus.getDefault().post(new EventData(action, null));
            }
            this.dismiss();
        }
    }


}

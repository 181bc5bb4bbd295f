package rc.letshow.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import rc.letshow.AppCacheDir;

/**
 * Lets the user pick an avatar from the gallery or shoot one. The result (RESULT_OK) carries the
 * image Uri as its data and the int extra "avatar_way": 1 for a gallery image, which the caller
 * still crops into a file of its own, and 2 for a photo, which is already the file
 * IMAGE_FILE_LOCATION and is used as it is. Cancelling a picker returns here.
 */
public class ImageSelectActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "ImageSelectActivity";

    private static final int REQUEST_PICK = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int WAY_CROP = 1;
    private static final int WAY_DIRECT = 2;
    /**
     * Where the camera writes the photo.
     */
    private static final String IMAGE_FILE_LOCATION = AppCacheDir.getAvatarCacheDir() + "temp.jpg";
    private Uri imageUri = Uri.parse("file://" + IMAGE_FILE_LOCATION);

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_image_select);
        findViewById(R.id.tv_choose_photo).setOnClickListener(this);
        findViewById(R.id.tv_take_photo).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_choose_photo:
                Intent pick = new Intent(Intent.ACTION_PICK);
                pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(pick, REQUEST_PICK);
                break;
            case R.id.tv_take_photo:
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(camera, REQUEST_CAMERA);
                break;
            case R.id.cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        Uri uri = null;
        int way = 0;
        if (requestCode == REQUEST_PICK && data != null) {
            uri = data.getData();
            way = WAY_CROP;
        } else if (requestCode == REQUEST_CAMERA) {
            // The camera returns no data; the photo is in the file it was given.
            uri = imageUri;
            way = WAY_DIRECT;
        }
        if (uri != null) {
            Intent result = new Intent();
            result.setData(uri);
            result.putExtra("avatar_way", way);
            setResult(RESULT_OK, result);
            finish();
        }
    }
}

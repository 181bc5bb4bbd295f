package rc.letshow.ui.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;

import rc.letshow.AppCacheDir;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.model.PersonInfo;

/**
 * A round avatar loaded with Universal Image Loader.
 * By uid: your own avatar comes from the local copy saved after an upload
 * (AppCacheDir.getMyLocalAvatarPath) when there is one; otherwise the face URL comes from
 * UserInfoManager's cache, or from the server (PGetBaseInfo) when it is not cached yet. An empty
 * face or PersonInfo.DEFAULT_IMAGE shows the default_audience drawable.
 */
public class AvatarView extends CircleImageView {
    /**
     * The uid of the last load; a server reply for an older uid (e.g. a recycled list row) is
     * ignored.
     */
    private int mUid;

    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void loadAvatar(int uid) {
        loadAvatar(uid, false, 0);
    }

    /**
     * @param refreshCache true after the avatar changed: the face is fetched from the server again
     *                     and the image is reloaded rather than taken from the caches.
     */
    public void loadAvatar(int uid, boolean refreshCache) {
        loadAvatar(uid, refreshCache, 0);
    }

    /**
     * @param defaultRes a drawable shown until the avatar is loaded; 0 keeps the current image.
     */
    public void loadAvatar(final int uid, final boolean refreshCache, int defaultRes) {
        mUid = uid;
        if (defaultRes != 0) {
            setImageResource(defaultRes);
        }

        UserInfoManager manager = UserInfoManager.getInstance();
        if (uid == manager.getMyUid()) {
            String localPath = AppCacheDir.getMyLocalAvatarPath(uid);
            if (new File(localPath).exists()) {
                showImage("file://" + localPath, refreshCache);
                return;
            }
        }

        PersonInfo info = manager.getCacheBaseInfo(uid);
        if (!refreshCache && info != null && !TextUtils.isEmpty(info.getFace())) {
            showImage(info.getFace(), false);
            return;
        }

        manager.updateUserInfo(uid, new UserInfoManager.UserBaseInfoListener() {
            @Override
            public void onUserBaseInfoUpdate(long id, PersonInfo info, boolean fromCache) {
                if (mUid == uid && info != null) {
                    showImage(info.getFace(), refreshCache);
                }
            }
        });
    }

    public void loadAvatar(String url) {
        mUid = 0;
        showImage(url, false);
    }

    private void showImage(String url, boolean refreshCache) {
        if (TextUtils.isEmpty(url) || PersonInfo.DEFAULT_IMAGE.equals(url)) {
            setImageResource(R.drawable.default_audience);
            return;
        }
        ImageLoader loader = ImageLoader.getInstance();
        if (refreshCache) {
            MemoryCacheUtils.removeFromCache(url, loader.getMemoryCache());
            DiskCacheUtils.removeFromCache(url, loader.getDiskCache());
        }
        loader.displayImage(url, this);
    }
}

package rc.letshow.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * The app's image downloader for Universal Image Loader. It loads http(s), file, content, assets
 * and drawable URIs as UIL's own downloader does, with its default timeouts.
 */
public class RCImageDownloader extends BaseImageDownloader {
    public RCImageDownloader(Context context) {
        super(context);
    }
}

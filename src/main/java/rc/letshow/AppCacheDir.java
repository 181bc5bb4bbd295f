/*
 * Resolves the app's home directory on external storage, or in the internal files directory when
 * there is no SD card, caches it, and builds the cache, avatar and log paths from it. initAppHome
 * must run first: getAppHome, getAvatarCacheDir, getLogFilePath and getUnUseDirs build on the
 * cached _homePath and would otherwise start with the text null.
 */
package rc.letshow;

import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import rc.letshow.common.utils.FileUtils;

public class AppCacheDir {
	public static final String HOME = "tv.rcshow";// 这个文件夹为程序主文件夹名
	public static final String AVATAR_CACHE_HOME = ".avCache";// 这个文件夹为图像缓存目录，隐藏起来
	public static final String IMAGE_CACHE_HOME = HOME + "/Cache";// 这个文件夹为图像缓存目录
	public static final String LOG_FILE = "log.txt";// log

	static String _homePath;

	/**
	 * 初始化各种需要使用的文件夹
	 *
	 * @param context
	 */
	public static String initAppHome(Context context) {
		// Only the first call resolves the path; later calls return the cached value even if
		// storage state has changed.
		if (_homePath == null) {
			String homePathTmp;
			if (FileUtils.hasSDCard()) {
				homePathTmp = FileUtils.getSDCardDir() + HOME + "/";
				File p = new File(homePathTmp);
				if (!p.exists())
					p.mkdir();
			} else {
				// 取不到SD卡
				homePathTmp = FileUtils.getAppFilesDir(context);
			}
			_homePath = homePathTmp;
		}
		Log.d(HOME, "initAppHome:" + _homePath);

		return _homePath;
	}

	public static String getAppHome() {
		return _homePath;
	}

	public static String getImageCacheDir(Context context) {
		File cacheDir = StorageUtils.getOwnCacheDirectory(context,
				IMAGE_CACHE_HOME);
		return cacheDir.getPath();
	}

	public static String getAvatarCacheDir() {
		// Creates the directory on each call and returns it with a trailing slash.
		String path = _homePath + AVATAR_CACHE_HOME + "/";
		FileUtils.makeDir(path);
		return path;
	}

	public static String getLogFilePath() {
		return _homePath + LOG_FILE;
	}

	/**
	 * 返回不在使用的目录名字
	 *
	 * @return
	 */
	public static String[] getUnUseDirs() {
		// Differs from AVATAR_CACHE_HOME only by the missing leading dot.
		String[] oldDirs = new String[]{_homePath + "avCache"};
		return oldDirs;
	}

	/**
	 * 获取我保存的头像地址
	 * @return
	 */
	public static String getMyLocalAvatarPath(int userId){
		String avatar =getAvatarCacheDir() + userId + "_myavatar.png";
		return avatar;
	}

}

/*
 * Wraps android.util.Log with two switches held in static fields. A call prints only when its
 * tagID equals the selected id or the selection is ID_ALL, which is the default. setReleaseMode
 * selects ID_NULL, so after it only calls passing ID_NULL print. Separately, a message goes to
 * ExceptionLogUtil.log when setNeedUpload(true) was called and the call's own flag is true.
 */
package rc.letshow.log;

import android.util.Log;

import rc.letshow.util.ExceptionLogUtil;

/**
 *  此类为控制台log封装，可以在发布时关闭tag所对应的log输出
 */
public class RCLog
{
	// 所有打印
	public final static int ID_ALL = -1;
	// 无打印
	public final static int ID_NULL = 0;
	// 协议模块
	public final static int ID_PROTO = 1;
	// 插件模块
	public final static int ID_PLUGIN = 2;
	// HTTP访问模块
	public final static int ID_HTTP = 3;
	// LOGIN模块
	public final static int ID_LOGIN = 4;
	// CHANNEL模块
	public final static int ID_CHANNEL = 5;
	// INDXE模块
	public final static int ID_INDXE = 6;
	/*** 礼物动画模块 */
	public final static int ID_GIFT = 7;
	/*** 视频播放模块 */
	public final static int ID_VIDEO = 8;
	/*** 异常信息 */
	public final static int ID_EXCEPTION = 9;
	// APP顶层模块
	public final static int ID_APP = 10;

	//标记RCLog打印的Tag
	private static int mTagID = -1;
	//标记是否灰度测试时需要上传log日志
	private static boolean mBNeedUpload = false;

	public static void i( int tagID, String tag, String message )
	{
		// The short form passes false, so it never uploads.
		i( tagID, tag, message, false );
	}
	public static void i( int tagID, String tag, String message, Boolean bNeedUpload )
	{
		// With the default -1 every id prints; after setReleaseMode an ID_HTTP (3) call fails both
		// tests and stays silent.
		if( mTagID == tagID || mTagID == RCLog.ID_ALL )
			Log.i( tag, message );
		if( mBNeedUpload && bNeedUpload ) //收集需要上传的log日志
			ExceptionLogUtil.log( message );
	}

	public static void w( int tagID, String tag, String message, Boolean bNeedUpload )
	{
		if( mTagID == tagID || mTagID == RCLog.ID_ALL )
			Log.w( tag, message );
		if( mBNeedUpload && bNeedUpload ) //收集需要上传的log日志
			ExceptionLogUtil.log( message );
	}

	public static void e( int tagID, String tag, String message, Boolean bNeedUpload )
	{
		if( mTagID == tagID || mTagID == RCLog.ID_ALL )
			Log.e( tag, message );
		if( mBNeedUpload && bNeedUpload ) //收集需要上传的log日志
			ExceptionLogUtil.log( message );
	}

	// 标记所需要打印的Tag
	public static void setReleaseMode()
	{
		mTagID = RCLog.ID_NULL;
	}

	// 标记GAME成提测或者灰度测试版本，提测或者灰度测试包是需要上传log日志
	public static void setNeedUpload( boolean bNeed )
	{
		mBNeedUpload = bNeed;
	}

	public static boolean getNeedUpload()
	{
		return mBNeedUpload;
	}
}

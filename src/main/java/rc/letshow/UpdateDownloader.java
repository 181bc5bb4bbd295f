/*
 * Checks a remote endpoint for a newer app build and starts its download through a service.
 * checkVersion stores the Context, then on a background thread sends the installed version code
 * and parses the reply into an UpdateInfo. When the remote versionCode is higher, it posts a
 * ClientEvent on the EventBus. tryDownlaodNewVersion then hands that info's URL, title,
 * description and save path to RCShowService. downloadApk and installApk need the Context stored
 * by checkVersion. Without it, the version helpers fall back to 0 and "unknow".
 */
package rc.letshow;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.json.JSONObject;

import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.services.RCShowService;
import rc.letshow.common.http.HttpJsonClient;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.HttpUtil;

public class UpdateDownloader {
    public class UpdateInfo{
        public String    version;
        public String    desc;
        public String    title;
        public String    apkUrl;
        public int       versionCode;
        public int       minVersion;
    }

    public static final String TAG = "UpdateDownloader";
    private long _downloadID;
    private Context _context;
    private boolean _working = false;
    private String _apkPath;

    private UpdateInfo    _packageInfo;
    private DownloadManager    _downloadManager;
    private static UpdateDownloader g_inst = new UpdateDownloader();

    private UpdateDownloader(){

    }

    public static UpdateDownloader inst(){
        return g_inst;
    }

    /**
     * Returns true when nothing has been fetched yet, or when the remote code is not above the
     * installed one. For example, remote 15 with installed 14 gives false, meaning an update
     * exists.
     */
    public boolean isNewVersion(){
        if (_packageInfo!=null){
            int curVersion = getCurApkVersionCode();
            return (_packageInfo.versionCode <= curVersion);
        }
        return true;
    }
    public void checkVersion(Context context){
        _context = context;
        _downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        // _working stops a second check from starting while one is still running on its thread.
        if (_downloadManager == null || _working){
            return;
        }

        _working = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int curVersionCode = getCurApkVersionCode();
                    String paramStr = HttpUtil.addParam("", "cmd", "PGetAppVersionNew");
                    paramStr = HttpUtil.addParam(paramStr, "ver", "" + (curVersionCode));
                    // A random value makes each request URL differ.
                    paramStr = HttpUtil.addParam(paramStr, "r", "" + Math.random());
                    // The whole query string is base64-encoded into the single param value.
                    paramStr = HttpUtil.base64Encode(paramStr);
                    String url = "https://update.example/mobile_api.php?param=" + paramStr;
                    LogUtil.d(TAG, "check version,%s(%d),%s", getCurApkVersion(), curVersionCode, url);

                    HttpJsonClient httpJsonClient = new HttpJsonClient();
                    JSONObject json = httpJsonClient.rqJsonData(url);
                    // A null reply leaves the previous _packageInfo untouched. A missing field
                    // makes getString or getInt throw JSONException, which the catch below logs.
                    if (json != null) {
                        JSONObject data = json.getJSONObject("data");
                        _packageInfo = new UpdateInfo();
                        _packageInfo.version = data.getString("version");
                        _packageInfo.versionCode = data.getInt("versionCode");
                        _packageInfo.minVersion = data.getInt("minVersion");
                        _packageInfo.title = data.getString("title");
                        _packageInfo.desc = data.getString("desc");
                        _packageInfo.apkUrl = data.getString("url");

                        LogUtil.d(TAG, "check version ret,ver:%s,verCode:%d,min-ver:%d,title:%s,desc:%s,url:%s",
                                _packageInfo.version, _packageInfo.versionCode, _packageInfo.minVersion,
                                _packageInfo.title, _packageInfo.desc, _packageInfo.apkUrl);

                        // The event fires only for a strictly higher code; minVersion is stored
                        // but not compared here.
                        if (_packageInfo.versionCode > curVersionCode) {
                            EventBus.getDefault().post(new ClientEvent(ClientEvent.B_NEW_VERSION_FOUND,_packageInfo));
                        }
                    }
                }catch(Exception e){
                    ExceptionLogUtil.logException(e);
                }
                // Reset after both success and exception, so a later check can run.
                _working = false;
            }
        }).start();
    }

    public void tryDownlaodNewVersion(){
        // Downloads only when fetched info exists and reports a higher code than the installed
        // build.
        if (_packageInfo!=null&&!isNewVersion()){
            downloadApk(_packageInfo.apkUrl,_packageInfo.title,_packageInfo.desc);
        }
    }
    public void downloadApk(String url,String title,String desc){
        Uri uri = Uri.parse(url);
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!folder.isDirectory()||!folder.exists()) folder.mkdirs();

        // The file name is the text after the last '/'; for ".../show.apk" it is "show.apk". With
        // no '/', lastIndexOf gives -1 and the whole URL is used.
        String name =  url.substring(url.lastIndexOf('/')+1);
        String path =  folder.getPath();

        // Ensures exactly one separator sits between the folder path and the file name.
        if (path.charAt( path.length()-1 )!=File.separatorChar ){
            path += File.separatorChar;
        }
        _apkPath = path + name;
        LogUtil.d(TAG, "startDownload,%s,save to:%s,uri:%s", url, _apkPath,uri.toString());

        // The transfer itself happens in the service, which reads these extras by key.
        Intent intent = new Intent(_context, RCShowService.class);
        intent.putExtra("DOWNLOAD_FLAG",true);
        intent.putExtra("DOWNLOAD_TITLE",title);
        intent.putExtra("DOWNLOAD_DESC",desc);
        intent.putExtra("DOWNLOAD_URL",url);
        intent.putExtra("DOWNLOAD_SAVE_PATH", _apkPath);
        _context.startService(intent);
    }

    protected void installApk(String path){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // Starting an activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(intent);
    }

    /**
     * Any failure, including no stored Context, yields 0.
     */
    public int getCurApkVersionCode(){
        try {
            PackageInfo pi = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            return pi.versionCode;
        } catch (Exception e) {
        }
        return 0;
    }

    public String getCurApkVersion(){
        try {
            PackageInfo pi = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
        }
        return "unknow";
    }

    /**
     * Reports the version name from the last successful check, or "unknow" before one.
     */
    public String getOnlineApkVersion(){
        return (_packageInfo!=null)?_packageInfo.version:"unknow";
    }
}

/*
 * Runs the app's long-lived Android service: onCreate wires login, room and IM API objects, with
 * one RCConnector shared by login and room, into an ApiCoreWrap that every binding client
 * receives. Binding turns relogin retries on; unbinding clears listeners, leaves the room and
 * turns them off. Each start command may log in with the saved account when the login state is 4
 * and a network is up. It may also start one file download shown in an ongoing notification, whose
 * success opens the package installer.
 */
package rc.letshow.api.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;

import rc.letshow.Configure;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.common.utils.ThreadID;
import rc.letshow.task.HttpFileDownloadTask;
import rc.letshow.ui.R;

public class RCShowService extends Service
{ 
   public final static String TAG = "RCShowService";

   private RCConnector _RCConnector;
   private LoginApiImpl _loginApiImpl;
   private ImApiImpl   _imApiImpl;
   private ApiCoreWrap _ApiCoreWrap;

   private ThreadID _threadChecker; 
        
   @Override
   public void onCreate()
   {
      LogUtil.c( TAG, "onCreate" );
      
      _threadChecker = new ThreadID( TAG );
              
      _RCConnector = new RCConnector();
      _loginApiImpl = new LoginApiImpl();
      _loginApiImpl.setRCConnector(_RCConnector);
      RoomApiImpl roomApiImpl = new RoomApiImpl();
      roomApiImpl.setRCConnector(_RCConnector);
      _imApiImpl = new ImApiImpl();
      _ApiCoreWrap = new ApiCoreWrap( _loginApiImpl, roomApiImpl, _imApiImpl );
      
      NotificationListener nl = NotificationListener.createInstance(this, _ApiCoreWrap);
      _loginApiImpl.setNotificationListener(nl);     
      
      // 清理下载通知栏
      NotificationManager notificationManger = ( NotificationManager )getSystemService(NOTIFICATION_SERVICE);
      // Removes any download notification still shown under the tag and id 0 that
      // FileDownloadHandler posts, such as one left by an earlier service instance.
      notificationManger.cancel( FileDownloadHandler.TAG, 0 );
   }
   
   @Override
   public void onDestroy()
   {
      LogUtil.c(TAG, "onDestroy");
   }

   @Override
   public IBinder onBind( Intent intent )
   {
      _threadChecker.checkIsOwnerThread("onBind");
      LogUtil.c( TAG, "onBind" );
      // Every client gets the same _ApiCoreWrap instance; relogin retries stay on until onUnbind
      // turns them off.
      _loginApiImpl.keepTryRelogin(true);
    
      return _ApiCoreWrap;
   }
   
   @Override
   public boolean onUnbind( Intent intent )
   {
      LogUtil.c( TAG, "onUnbind" );
      
      _threadChecker.checkIsOwnerThread("onUnbind");
      
      // Both listeners are cleared before the room is left and retries stop, undoing what the
      // bound client set up and what onBind turned on.
      _ApiCoreWrap.getLoginApi().setListener(null);
      _ApiCoreWrap.getRoomApi().setListener(null);
      _ApiCoreWrap.getRoomApi().leaveShowRoom();
      
      _loginApiImpl.keepTryRelogin(false);
      
      return super.onUnbind( intent );
   }
   
   @Override
   public int onStartCommand( Intent intent, int flags, int startId )
   {
      _threadChecker.checkIsOwnerThread("onStartCommand");
      
      int longState = _loginApiImpl.getLoginState();
      LogUtil.d( TAG,"onStartCommand,flags:%d,startId:%d,longState:%d", flags, startId,longState );
      
      // 已登出时用上次的账号自动重新登录
      if ( longState == 4 )
      {
         Context ctx = getBaseContext();
         if ( isNetworkConnected( ctx) )
         {
            // Uses the last saved login; an empty account or password skips it.
            String account = Configure.ins().getLastAccount();
            String password = Configure.ins().getLastPassword();   
            if ( !(account.isEmpty() || password.isEmpty() ) &&  isNetworkConnected( ctx ) )
            {
               _loginApiImpl.loginByAccount( account, password );
            }
         }
      }
      
      // Android can pass a null intent when it restarts the service, so the download branch is
      // skipped then.
      if ( intent != null )
      {
         boolean needDownload = intent.getBooleanExtra(DOWNLOAD_FLAG, false);         
         if ( needDownload && isNetworkConnected( getBaseContext()) )
         {
            // 启动文件下载
            if ( mFileDownloadHandler == null )
               mFileDownloadHandler = new FileDownloadHandler();
            // The handler is created once and reused; while its task is running, a new download
            // request is dropped, not queued.
            if ( !mFileDownloadHandler.isDownloading() )
            {
               String title = intent.getStringExtra(DOWNLOAD_TITLE);
               String desc = intent.getStringExtra(DOWNLOAD_DESC);
               String url = intent.getStringExtra(DOWNLOAD_URL);
               String savePath = intent.getStringExtra(DOWNLOAD_SAVE_PATH);
               mFileDownloadHandler.startDownload(title, desc, url, savePath);               
            }
         }
         
      }
      
      return super.onStartCommand(intent, flags, startId);
   }
   
   /**
    * Checks Wi-Fi first and the mobile network only when Wi-Fi is not CONNECTED; either being
    * CONNECTED gives true. Any exception, such as a null NetworkInfo for a network type the device
    * lacks, is caught, and the method returns false unless a connection was already found.
    */
   protected boolean isNetworkConnected( Context context )
   {
      boolean isNetConnected = false;
      try
      {
         ConnectivityManager cm = ( ConnectivityManager )context.getSystemService( Context.CONNECTIVITY_SERVICE );
         NetworkInfo.State wifiState = cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI ).getState();
         if ( NetworkInfo.State.CONNECTED == wifiState )
         {
            isNetConnected = true;
            LogUtil.d( "RCShowService", "您的网络已连接，正在使用WIFI网络");
         } 
         else
         {
            NetworkInfo.State mobileState = cm.getNetworkInfo( ConnectivityManager.TYPE_MOBILE ).getState();
            if( NetworkInfo.State.CONNECTED == mobileState )
            {
               isNetConnected = true;
               LogUtil.d( "RCShowService", "您的网络已连接，正在使用GPRS网络");
            }
         }

         if ( !isNetConnected )
         {
            // 网络未连接
            LogUtil.d( "RCShowService", "您的网络连接已中断");
         }
      }
      catch( Exception e )
      {
      }
     
      return isNetConnected;
   }
   
   
   /*
    * 文件下载管理模块
    */
   
   public final static String DOWNLOAD_FLAG = "DOWNLOAD_FLAG";
   /**
    * Keys of the string extras read in onStartCommand; they are read only when the boolean
    * DOWNLOAD_FLAG extra is true.
    */
   public final static String DOWNLOAD_TITLE = "DOWNLOAD_TITLE";
   public final static String DOWNLOAD_DESC = "DOWNLOAD_DESC";
   public final static String DOWNLOAD_URL = "DOWNLOAD_URL";
   public final static String DOWNLOAD_SAVE_PATH = "DOWNLOAD_SAVE_PATH";
   
   // 文件下载处理器
   private FileDownloadHandler mFileDownloadHandler;
   /**
    * Inner class, so it uses the service for system services, resources and startActivity. It
    * holds one HttpFileDownloadTask at a time and one notification posted under its TAG with id 0,
    * and drops the task when it reports finish.
    */
   class FileDownloadHandler implements HttpFileDownloadTask.HttpDownloadHandler
   {
      public final static String TAG = "FileDownloadHandler";
      private NotificationManager mNotificationManager;
      private Notification mNotification;
      private HttpFileDownloadTask mHttpFileDownloadTask;
      private int lastPercent = 0;
      
      public void startDownload( String title, String desc, String url, String savePath )
      {
         LogUtil.c( TAG, "startDownload:" + url );
         // The handler is set and the notification posted before the thread starts, so the task's
         // first callbacks find both in place.
         mHttpFileDownloadTask = new HttpFileDownloadTask( url, savePath, true,  0 );
         mHttpFileDownloadTask.setHandler( this );            
         initNotificationBar( title, desc );
         // 启动下载
         new Thread( mHttpFileDownloadTask ).start();
      }
      
      // 告示栏处理
      private void initNotificationBar( String title, String desc )
      {
         mNotificationManager = ( NotificationManager )getSystemService( NOTIFICATION_SERVICE );
         mNotification = new Notification();
         mNotification.icon = R.drawable.rc_icon_small;
         mNotification.tickerText = desc;
         mNotification.contentView = new RemoteViews( getPackageName(), R.layout.file_download_view );
         mNotification.contentView.setTextViewText( R.id.file_download_title, title );
         mNotification.contentView.setTextViewText( R.id.file_download_desc, desc );
         mNotification.contentView.setProgressBar( R.id.file_download_progress, 100, 1, false );
         mNotification.flags |= Notification.FLAG_ONGOING_EVENT; // 将此通知放到通知栏的"Ongoing"即"正在运行"组中
         mNotification.flags |= Notification.FLAG_NO_CLEAR; // 表明在点击了通知栏中的"清除通知"后，此通知不清除，经常与FLAG_ONGOING_EVENT一起使用
         mNotificationManager.notify( TAG, 0, mNotification );
      }
      
      public boolean isDownloading()
      {
         // False before any download and after onFileDownloadFinish clears the task, which lets
         // onStartCommand start another.
         return mHttpFileDownloadTask != null && mHttpFileDownloadTask.isRunning();
      }
      
      /*
       * (non-Javadoc)
       * @see rc.letshow.task.HttpFileDownloadTask.HttpDownloadHandler#onFileDownloadFinish(int, int, java.lang.String, java.lang.String)
       */
      @Override
      public void onFileDownloadFinish( int nFileId, int retCode, String sUrl, String sSavePath )
      {
         LogUtil.c( TAG,  "onFileDownloadFinish:" + sUrl );
         // Only status 200 counts as success; any other code leaves the file uninstalled and turns
         // the notification into an error entry.
         if ( retCode == 200 )
         {
            // 安装APK
            Intent intent = new Intent( Intent.ACTION_VIEW );   
            intent.setDataAndType( Uri.fromFile( new File( sSavePath ) ), "application/vnd.android.package-archive" );   
            // NEW_TASK is needed because the activity is started from a Service, not an Activity
            // context.
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            startActivity( intent );
            mNotificationManager.cancel( TAG, 0 );
         } 
         else
         {
            mNotification.contentView.setTextViewText( R.id.file_download_desc, getText( R.string.update_download_error ) );
            mNotification.contentView.setViewVisibility( R.id.file_download_progress, View.INVISIBLE );
            // Assigning instead of OR-ing drops the ongoing and no-clear flags set in
            // initNotificationBar, so the error entry can be dismissed and clears itself when
            // tapped.
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify( TAG, 0, mNotification );
         }
         
         mHttpFileDownloadTask = null;        
      }

      /*
       * (non-Javadoc)
       * @see rc.letshow.task.HttpFileDownloadTask.HttpDownloadHandler#onFileDownLoading(int, long, long)
       */
      @Override
      public void onFileDownLoading( int nFileId, long nFileLength, long nReceivedDataLengthUntilNow )
      {
         // Skipped when the length is unknown or zero, which also prevents division by zero.
         if ( mNotification != null && nFileLength > 0 )
         {
            // Computed in long before the cast, so large files cannot overflow; for example
            // 2,500,000 of 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25, and the
            // notification is re-posted only when this value changes.
            int percent = ( int )( 100 * nReceivedDataLengthUntilNow / nFileLength );
            if ( lastPercent != percent )
            {
               lastPercent = percent;
               mNotification.contentView.setProgressBar( R.id.file_download_progress, 100, lastPercent, false );
               mNotificationManager.notify( TAG, 0, mNotification );
            }
         }     
      }
   }
   
}

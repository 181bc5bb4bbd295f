/*
 * Handles uncaught exceptions: it writes the stack trace and every public Build field to a
 * timestamped trace file under external storage, then starts two threads. One shows a short
 * notice, and the other waits two seconds, fills an AppErrorInfo with device and version data, and
 * passes it to uploadExceptionToServer. The crash then goes to whichever default handler was in
 * place when the singleton was created, or the process is killed if there was none. getInstance
 * must receive a Context before a crash, because dumpPhoneInfo reads it.
 */
package rc.letshow.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import rc.letshow.common.utils.Utils;
import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.MainFrame;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.model.AppErrorInfo;

public class MyExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
	
	//log文件的后缀名  
	private static final String FILE_NAME_SUFFIX = ".trace";   
	
	private static final String FILE_NAME = "crash";
	
	private static MyExceptionHandler mHandler;
	
	private static Context mContext;   
	
	private AlertDialog dialog;
	
    //文件路径
	private final static String PATH = Environment.getExternalStorageDirectory().getPath()+"/show/log/";  
	
	/**
	 * Captured once, when the singleton is first built; the comparison with this further down
	 * keeps the handler from calling itself if it was already the default.
	 */
	private final Thread.UncaughtExceptionHandler mDefaultHandler;
	
	private MyExceptionHandler() {
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		
	}
	
	/**
	 * Only the first call's context is stored; later calls return the same instance and ignore
	 * their argument. The method is synchronized so that two threads cannot create two instances.
	 */
	public synchronized static MyExceptionHandler getInstance(Context context) {
		if (mHandler == null) {
			mHandler = new MyExceptionHandler();
			mContext = context;
		}
		return mHandler;
	}
	
    /**
     * Version name and code come from the package manager. A missing package only prints its trace
     * and leaves those fields unset, while OS, maker, model and CPU ABI always come from Build.
     */
    private void dumpPhoneInfo(AppErrorInfo info){  
           PackageManager pm = mContext.getPackageManager();  
           try {  
                   PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);  
                   info.setVersionName(pi.versionName);    
                   info.setVersionCode(pi.versionCode);  
           } catch (PackageManager.NameNotFoundException e) {  
                   e.printStackTrace();  
           }
           
           info.setOs(Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT);  
           info.setVendor(Build.MANUFACTURER);  
           info.setModel(Build.MODEL);
           info.setCpu(Build.CPU_ABI);
   }    
	
	//当程序发生Uncaught异常的时候,由该方法来接管程序,并记录到SD卡里面 
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {   	
		// Computed up front and held final so the upload thread below can capture it.
		final String errorMsg = Utils.getError(ex);
		try {      
            StringWriter sw = new StringWriter();  
                    PrintWriter pw = new PrintWriter(sw);  
                    ex.printStackTrace(pw);  
                    System.out.println("错误信息"+sw.toString());
           // The formatted time, spaces and colons included, becomes part of the file name under
           // PATH. If that directory does not exist, the stream constructor throws and the outer
           // catch jumps straight to the handoff at the end.
           String sTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));  
                    File file = new File(PATH+FILE_NAME + sTime + FILE_NAME_SUFFIX);  
                    FileOutputStream fos = new FileOutputStream(file);  
                    // The first line holds raw epoch milliseconds, separate from the formatted
                    // time used in the name.
                    fos.write(("time:"+System.currentTimeMillis()+"\n").getBytes());  
                    fos.flush();
                    fos.write(sw.toString().getBytes()); 
                    fos.flush();
                    //挨点把android的版本信息保存起来   
                    Field[] fields = Build.class.getFields();   
                    // Writes each public Build field as key=value. A field whose value is null
                    // would throw on toString, and the outer catch would then skip the rest of
                    // this block, including both threads.
                    for (Field field : fields) {   
                            field.setAccessible(true);  
                            String key = field.getName();  
                            String value = field.get(null).toString();   
                            fos.write((key + "=" + value + "\n").getBytes());  
                            fos.flush();
                    }   
                    
                    //使用Toast来显示异常信息  
                    new Thread(){  
                       @Override
                       public void run() {    
                               // Looper.prepare gives this background thread a message queue for
                               // the UI call below, and loop() then keeps the thread running that
                               // queue.
                               Looper.prepare();  
                               TipHelper.showShort("啾咪运行遇到了麻烦！");
                               Looper.loop();    
                       }    
                    }.start(); 
                    
                    
                    new Thread(){
                    	  @Override
                    	  public void run() {    
                              try {
								// The handoff at the end of uncaughtException does not wait for
								// this thread, so the report is built only if the process is still
								// alive after two seconds.
								Thread.sleep(2000);
								AppErrorInfo info = new AppErrorInfo();
								dumpPhoneInfo(info);
								long current = System.currentTimeMillis();
								String formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
								info.setLogTime(formatTime);
								info.setLogContent(errorMsg);
								uploadExceptionToServer(info);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}     
                           }
                    }.start();
                    
                    // Closed after both threads have started; neither thread uses the stream.
                    fos.close();   
                    System.out.println("程序发生了异常,但是被哥捕获了");
       } catch (Exception e) {  
               e.printStackTrace();  
       }   
		// Runs whether or not the file write succeeded.
		if (mDefaultHandler != null && mDefaultHandler != this) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	@Deprecated
	public void uploadExceptionToServer(AppErrorInfo info) {
	}
	
	 private void showExceptionDialog() {  
         new Thread(new Runnable() {                  
                 @Override  
                 public void run() {  
                         Looper.prepare();  
                         Activity v = ActivityManager.getInstance().currentActivity();
                         if (v != null) {
                        	 System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<");
	                        	 dialog = Alert.show(v, "警告", "啾咪出现错误，请重新开启", "确定", new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										dialog = null;
									}
	                        	 });
	                         dialog.setCancelable(false);
                         }
                         
                         Looper.loop();    
                 }    
             }).start(); 
             
     }  
	 
	 private void restartApp(){  
         Intent intent = new Intent();  
         intent.setClass(mContext, MainFrame.class);  
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
         mContext.startActivity(intent);  
    	 android.os.Process.killProcess(android.os.Process.myPid());    
     }  
}

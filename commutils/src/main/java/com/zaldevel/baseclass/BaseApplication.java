/*
 * Holds process-wide state for the app: static phone info, a shared directory path and the network
 * state, all filled once in onCreate and null or 0 before it runs. It also keeps a list of live
 * activities, which activities add themselves to and remove themselves from, so that exitApp can
 * finish them all before ending the process. Any uncaught exception in the process opens
 * ErrorActivity with the stack trace and then kills the process.
 */
package com.zaldevel.baseclass;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.zaldevel.commhandler.ErrorActivity;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BaseApplication extends Application {	
	

	public static CommFunClass.PhoneInfo phoneinfo = null;	//手机信息
	public static String SDcardCommDir; //公用目录
	public static int MobileNetState = 0;	//当前联网状态
	private static BaseApplication mInstance = null;
	/**
	 * Holds a strong reference to each activity until removeActivity drops it; an activity added
	 * twice appears twice, and one remove drops only the first match.
	 */
	private List<Activity> ActivityList = new ArrayList<Activity>();

	/**
	 * Returns null until onCreate has run.
	 */
	public static BaseApplication getInstance() {
		return mInstance;
	}
	
	public void onCreate() {
		
		super.onCreate();
		
		// Set first so that activities created afterwards can call getInstance.
		mInstance = this;
		phoneinfo = CommFunClass.getPhoneinfo(BaseApplication.this);
		// The directory under external storage is used when the storage is mounted. If mkdirs
		// fails, SDcardCommDir stays null.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
			File dirFile = new File(Environment.getExternalStorageDirectory().getPath()+ "/" + BaseConstants.App_CommDir);
			if (!dirFile.exists()) {
				if(dirFile.mkdirs())	//文件不存，建立目录
				{
					SDcardCommDir = dirFile.getAbsolutePath();
				}
			} else {
				SDcardCommDir = dirFile.getAbsolutePath();
			}

		} else {
			
			//SD卡不能用，放到应用目录
	        SDcardCommDir = getApplicationContext().getFilesDir().getAbsolutePath();
			
		}		
		// Read once at startup; nothing here updates it afterwards.
		MobileNetState = NetworkUtils.getCurrentNetInfo();		
		
		//未捕获的异常：打开错误报告页面，结束进程
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				// FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
				// context, not an activity; the stack trace text travels in the "Error" extra.
				startActivity(new Intent(BaseApplication.this, ErrorActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("Error", Log.getStackTraceString(ex)));
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	public void addActivity(Activity activity) {
		ActivityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		ActivityList.remove(activity);
	}

	public void exitApp(Context context) {
		
		try {
			
			// Finishes every registered activity, then ends the whole process with exit code 0.
			for (Activity activity : ActivityList) {
				if (activity != null) {
					activity.finish();
				}
			}
			System.exit(0);
			
		} catch (Exception e) {
			
		}
	}
}

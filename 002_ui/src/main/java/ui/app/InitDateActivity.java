/*
 * Fills the local city and class tables when they are missing, then finishes with RESULT_OK.
 * onCreate builds one HttpHandler per table, shows a progress message and calls getCitys. Each
 * missing table is fetched on a worker thread, which posts its reply to that table's handler. The
 * city success callback always moves on to getClasses, and the class success callback hides the
 * progress and finishes, so the two steps run strictly in order. The failure callbacks read a
 * bundled raw resource instead and post its text to the same handler.
 */
package ui.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.jzplatform.R;

import data.database.CitysDBUtil;
import data.database.ClassDBUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class InitDateActivity extends BaseActivity {
	
	/**
	 * Both handlers are created in onCreate before getCitys starts any thread, because the worker
	 * threads and the failure callbacks post their messages through these fields.
	 */
	Handler cityhandler = null,classhandler = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_initdate);
        
        cityhandler = new HttpHandler(new HandlerCallback(){

			public void mHandlerSuccess(Object retObject, int iReturnCode) {
				// Parsing is skipped for the "noCitys" default, which the worker keeps unless it
				// gets a 200 reply, and for an empty body.
				if(!retObject.toString().equals("noCitys")&&!retObject.toString().equals("")){
					String ObjString = retObject.toString();
					String[] citys= ObjString.split(",");
					if (citys!=null && citys.length > 0) {
						for (int index = 0; index < citys.length; index++) {
							// Records are separated by commas and fields by '#'. Each record is
							// expected to hold ten fields in the order stored below. The limit of
							// 10 keeps any further '#' inside the tenth field, so
							// "a#b#c#d#e#f#g#h#i#j#k" gives PYM "j#k".
							String[] city = citys[index].split("#",10);
							Map<String, String> map = new HashMap<String, String>();
							map.put("ID", city[0]);
							map.put("AREANAME", city[1]);
							map.put("PARENTID", city[2]);
							map.put("SHORTNAME", city[3]);
							map.put("LNG", city[4]);
							map.put("LAT", city[5]);
							map.put("LEVEL", city[6]);
							map.put("SORT", city[7]);
							map.put("FIRST", city[8]);
							map.put("PYM", city[9]);
							CitysDBUtil.getInstance(InitDateActivity.this).insert(map);
						}
					}
				}
				// This runs whatever the reply held, so the class step follows even when no city
				// rows were stored.
				getClasses();
			}


			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				// 联网失败时读取本地的城市数据
				InputStream is = getResources().openRawResource(R.raw.city);
				InputStreamReader isr = null;
				try {
					isr = new InputStreamReader(is, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				BufferedReader br = new BufferedReader(isr);
				StringBuffer sb = new StringBuffer("");
				String temp = "";
				try {
					// readLine drops line breaks and the lines are joined with nothing between
					// them, so the resource must separate records with commas, not new lines.
					while ((temp = br.readLine()) != null) {
						sb.append(temp);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Sends the local text through cityhandler as a new message whose what stays at
				// the obtainMessage default of 0.
				Message msg = cityhandler.obtainMessage();
				msg.obj = sb.toString();
				cityhandler.sendMessage(msg);
			}});
        
        classhandler = new HttpHandler(new HandlerCallback(){

			public void mHandlerSuccess(Object retObject, int iReturnCode) {
				if(!retObject.toString().equals("noClass")&&!retObject.toString().equals("")){
					String ObjString = retObject.toString();
					String[] clses= ObjString.split(",");
					if (clses!=null && clses.length > 0) {
						for (int index = 0; index < clses.length; index++) {
							// Class records need four '#'-separated fields: ID, name, parent ID
							// and remark. With the limit of 4, any further '#' stays in the
							// remark.
							String[] cls = clses[index].split("#",4);
							Map<String, String> map = new HashMap<String, String>();
							map.put("ClassID", cls[0]);
							map.put("ClassName", cls[1]);
							map.put("ParentID", cls[2]);
							map.put("Remark", cls[3]);
							ClassDBUtil.getInstance(InitDateActivity.this).insert(map);
						}
					}
				}
				// This is the last step of the chain: it hides the progress shown in onCreate and
				// returns RESULT_OK.
				hiddenProgress();
				setResult(RESULT_OK);
		        finish();
			}


			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				// 联网失败时读取本地的分类数据
				InputStream is = getResources().openRawResource(R.raw.classes);
				InputStreamReader isr = null;
				try {
					isr = new InputStreamReader(is, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				BufferedReader br = new BufferedReader(isr);
				StringBuffer sb = new StringBuffer("");
				String temp = "";
				try {
					while ((temp = br.readLine()) != null) {
						sb.append(temp);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Message msg = classhandler.obtainMessage();
				msg.obj = sb.toString();
				classhandler.sendMessage(msg);
			}});

		showProgress("数据初始化...");
		getCitys();
    
	}

	public void getCitys(){
        CitysDBUtil citysDb = CitysDBUtil.getInstance(InitDateActivity.this);
		// If the city table already exists, the city step is skipped and the class step runs.
		if(!citysDb.isExists()){
			LoadCityTask lpTask= new LoadCityTask();
			lpTask.execute();
		}
		else{
			getClasses();
		}
	}
	
	/**
	 * This is the second step. It fetches classes only when the class table is missing; otherwise
	 * the activity finishes at once with RESULT_OK.
	 */
	public void getClasses(){
		ClassDBUtil classesDb = ClassDBUtil.getInstance(InitDateActivity.this);
		if(!classesDb.isExists()){
			LoadClassTask lpTask= new LoadClassTask();
			lpTask.execute();
		}
		else{
			setResult(RESULT_OK);
	        finish();
		}
	}
	
	class LoadCityTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// doInBackground only starts a plain thread and returns null at once, so the request
			// runs on that thread and its outcome reaches the callbacks only through cityhandler.
			new Thread() {
				public void run() {
					int iReturnCode = 0;
					String getHttpObj = "noCitys";
					
			    	try{
			    		// Without a cached network state, no request is made and code -1 is sent
			    		// with the "noCitys" body.
			    		if (NetworkUtils.getCacheNetState()) {
				    		GlobalApp gApp = GlobalApp.getGlobalApp();
				    		Map<String, String> mapPost = new HashMap<String, String>();
							mapPost.put("MSysID",gApp.GetAppConfig().getSysID());
				    		String strURL = gApp.GetAppConfig().getGetMainUrl() ;
				    		// getHttpRequestXML packs the system ID, and the result is appended to
				    		// the URL path. No request body is written even though the method is
				    		// POST.
				    		String urlstr = strURL + "Member/getCityList/"+CommFunClass.getHttpRequestXML(mapPost);
							URL url = new URL(urlstr);
							HttpURLConnection conn=(HttpURLConnection) url.openConnection();
							conn.setRequestProperty("Content-Type","text/plain; charset=utf-8");
							conn.setRequestMethod("POST");
							conn.setReadTimeout(5000);	
							if(conn.getResponseCode()==200) {
								InputStream inputStream = conn.getInputStream();
								String inputStr= CommFunClass.getUTF8String(inputStream);
								getHttpObj = inputStr;
								iReturnCode = 1;
							}
							else{
					    		iReturnCode = -4;//网络状态码异常
							}
							
			    		}
			    		else{
				    		iReturnCode = -1;//网络异常
			    		}
			    	}catch(Exception e){
			    		iReturnCode = -3;
						e.printStackTrace();
			    	}
					// The code in what is 1 for a 200 reply, -4 for any other status, -1 for no
					// network and -3 for any exception. obj holds the body or the default.
					Message httpMessage = cityhandler.obtainMessage();
					httpMessage.what = iReturnCode;
					httpMessage.obj = getHttpObj;
					cityhandler.sendMessage(httpMessage);
				}
			}.start();
	    	return null;
		}
	}

	class LoadClassTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// This follows the same pattern as LoadCityTask, for the class list, reporting through
			// classhandler with the "noClass" default.
			new Thread() {
				public void run() {
					int iReturnCode = 0;
					String getHttpObj = "noClass";
					
			    	try{
			    		if (NetworkUtils.getCacheNetState()) {
				    		GlobalApp gApp = GlobalApp.getGlobalApp();
				    		Map<String, String> mapPost = new HashMap<String, String>();
							mapPost.put("MSysID",gApp.GetAppConfig().getSysID());
				    		String strURL = gApp.GetAppConfig().getGetMainUrl() ;
				    		String urlstr = strURL + "Product/getClassList/"+CommFunClass.getHttpRequestXML(mapPost);
							URL url = new URL(urlstr);
							HttpURLConnection conn=(HttpURLConnection) url.openConnection();
							conn.setRequestProperty("Content-Type","text/plain; charset=utf-8");
							conn.setRequestMethod("POST");
							conn.setReadTimeout(5000);	
							if(conn.getResponseCode()==200) {
								InputStream inputStream = conn.getInputStream();
								String inputStr= CommFunClass.getUTF8String(inputStream);
								getHttpObj = inputStr;
								iReturnCode = 1;
							}
							else{
					    		iReturnCode = -4;//网络状态码异常
							}
							
			    		}
			    		else{
				    		iReturnCode = -1;//网络异常
			    		}
			    	}catch(Exception e){
			    		iReturnCode = -3;
						e.printStackTrace();
			    	}
					Message httpMessage = classhandler.obtainMessage();
					httpMessage.what = iReturnCode;
					httpMessage.obj = getHttpObj;
					classhandler.sendMessage(httpMessage);
				}
			}.start();
	    	return null;
		}
	}
    
}

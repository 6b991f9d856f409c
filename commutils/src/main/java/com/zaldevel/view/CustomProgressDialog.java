/*
 * Progress dialog with a bar and a message text, built by createDialog from a fixed layout and
 * style. The built dialog is also kept in a static field, and setProgress, getProgress and
 * setMessage look up their views through that field, so they act on the dialog most recently
 * created. toProgress animates the bar on a background thread toward the target summed by
 * addCurprogress.
 */
package com.zaldevel.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldevel.commutils.R;

public class CustomProgressDialog extends Dialog {

	private static CustomProgressDialog customProgressDialog = null;
	public boolean startThread = false;
	public CustomProgressDialog(Context context) {
		super(context);
	}
	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}
	
	
	public static CustomProgressDialog createDialog(Context context) {
		customProgressDialog = new CustomProgressDialog(context,
				R.style.CustomProgressDialog);
		try {
			customProgressDialog.setContentView(R.layout.customprogressdialog);
		} catch (RuntimeException rex) {
			// Returns null when the layout cannot be set, so callers must check the result before
			// use.
			return null;
		}
		customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		return customProgressDialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		if (customProgressDialog == null) {
			return;
		}
	}
	public CustomProgressDialog setTitile(String strTitle) {
		return customProgressDialog;
	}

	public void setProgress(int p) {
		ProgressBar pb = (ProgressBar) customProgressDialog.findViewById(R.id.pb);
		if (pb != null) {
			pb.setProgress(p);
		}
	}
	
	public int getProgress(){
		ProgressBar pb = (ProgressBar) customProgressDialog.findViewById(R.id.pb);
		if (pb != null) {
			return pb.getProgress();
		}
		return 0;
	}
	
	private int curprogress = 0;
	public void addCurprogress(int p){
		this.curprogress += p;
	}
	
	public void toProgress(){
		new Thread() {
	        @Override
	        public void run() {  
	    		// startThread is true while the animation thread runs, so callers can see that one
	    		// is underway.
	    		startThread = true;
	    		if(getProgress()<100){
		    		// The bar moves one step every 10 ms until it reaches the target or 100; from
		    		// 40 toward 70 it takes 30 steps, about 300 ms. Reaching 100 resets the bar to
		    		// 0.
		    		while(getProgress()<curprogress && getProgress()<100){
		    			setProgress(getProgress() +1);
		    			try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		    		}
		    		if(getProgress()>=100)setProgress(0);
	    		}else{
	    			setProgress(0);
	    		}
	    		startThread = false;
	        }  
		}.start(); 
	}

	public CustomProgressDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView) customProgressDialog.findViewById(R.id.id_tv_loadingmsg);
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
		return customProgressDialog;
	}
	
	
}

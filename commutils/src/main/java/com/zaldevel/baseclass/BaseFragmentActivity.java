/*
 * FragmentActivity base that registers itself with BaseApplication for exitApp while alive. It
 * keeps one lazily built progress dialog with UI-thread variants and, unlike BaseActivity, lets
 * dialog exceptions propagate.
 */
package com.zaldevel.baseclass;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity {
	
	//进度框
	private String message;
	/**
	 * Created on the first showProgress call and reused afterwards, keeping the first message and
	 * cancelable setting.
	 */
	protected ProgressDialog progress;
	
    /**
     * Registered with the application so that exitApp can finish it, until it is destroyed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        BaseApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }
    
    
	public void showProgress(String message) {

		this.message = message;
		if (progress == null) {
			progress = new ProgressDialog(this);
			progress.setMessage(this.message);
			progress.setCanceledOnTouchOutside(false);
			progress.setCancelable(true);
		}
		progress.show();
	}

	public void showProgress(String message, boolean b) {

		this.message = message;
		if (progress == null) {
			progress = new ProgressDialog(this);
			progress.setMessage(this.message);
			progress.setCanceledOnTouchOutside(false);
			progress.setCancelable(b);
		}
		progress.show();
	}

	public void hiddenProgress() {

		// A dialog that is absent or already hidden is left alone.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	/**
	 * Lets worker threads show or hide the dialog; the runnable is queued on the UI thread.
	 */
	public void showProgressOnUi(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showProgress(message);
			}

		});
	}

	public void hiddenProgressOnUi() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				hiddenProgress();
			}

		});
	}
}

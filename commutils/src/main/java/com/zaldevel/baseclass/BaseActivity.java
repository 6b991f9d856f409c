/*
 * Base activity that offers one lazily created progress dialog, plus variants that post the show
 * and hide calls to the UI thread. The dialog methods swallow any exception they meet.
 */
package com.zaldevel.baseclass;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Every subclass registers itself in onCreate so that exitApp can finish it, and leaves at
 * onDestroy.
 */
public abstract class BaseActivity extends Activity {

	private String message;
	protected ProgressDialog progress;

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

		try {
			this.message = message;
			// The dialog is built once, so its text and cancelable setting come from the first
			// call. Later calls with a different message show the old text again.
			if (progress == null) {
				progress = new ProgressDialog(this);
				progress.setMessage(this.message);
				progress.setCanceledOnTouchOutside(false);
				progress.setCancelable(true);
			}
			progress.show();
		} catch (Exception e) {

		}
	}

	public void showProgress(String message, boolean b) {

		try {
			this.message = message;
			if (progress == null) {
				progress = new ProgressDialog(this);
				progress.setMessage(this.message);
				progress.setCanceledOnTouchOutside(false);
				progress.setCancelable(b);
			}
			progress.show();
		} catch (Exception e) {

		}
	}

	public void hiddenProgress() {

		try {
			// Dismisses only a dialog that is currently showing, so calling this with no dialog,
			// or twice, does nothing.
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * For callers on background threads; runOnUiThread runs at once when already on the UI thread.
	 */
	public void showProgressOnUi(final String message) {
		try {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showProgress(message);
				}

			});
		} catch (Exception e) {

		}
	}

	public void hiddenProgressOnUi() {

		try {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					hiddenProgress();
				}

			});
		} catch (Exception e) {

		}
	}
}

/*
 * Fragment base with a lazily built progress dialog tied to the host activity. Unlike the activity
 * bases, these methods catch nothing.
 */
package com.zaldevel.baseclass;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
	
	private String message;
	protected ProgressDialog progress;

	public void showProgress(String message) {
        this.message = message;
        if (progress == null) {
            // getActivity() is null while the fragment is detached, so call this only while it is
            // attached.
            progress = new ProgressDialog(this.getActivity());
            progress.setMessage(this.message);
            progress.setCanceledOnTouchOutside(false);
            progress.setCancelable(true);
        }
        progress.show();
    }
    /**
     * As with the one-argument form, message and cancelable only take effect when the dialog is
     * first built.
     */
    public void showProgress(String message, boolean b) {
        this.message = message;
        if (progress == null) {
            progress = new ProgressDialog(this.getActivity());
            progress.setMessage(this.message);
            progress.setCanceledOnTouchOutside(false);
            progress.setCancelable(b);
        }
        progress.show();
    }

    public void hiddenProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    } 	
	
}

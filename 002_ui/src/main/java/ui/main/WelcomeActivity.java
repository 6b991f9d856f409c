/*
 * Shows a splash layout, then finishes with RESULT_OK after two seconds.
 */
package ui.main;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.jzplatform.R;

public class WelcomeActivity extends BaseActivity {

	Handler httphandler = null;
	Handler cityhandler = null;
	Handler classhandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		httphandler = new Handler();

		openWelcome();
		
	}

	// 欢迎界面
	private void openWelcome() {

		new Thread() {
			public void run() {

				// The handler was created on the UI thread, so the finishing runnable runs there
				// two seconds later.
				httphandler.postDelayed(updateUIWelcome, 2000);

			}// run()
		}.start();

	}

	Runnable updateUIWelcome = new Runnable() {
		public void run() {
			
			WelcomeActivity.this.setResult(RESULT_OK);
			WelcomeActivity.this.finish();
			
		}
	};
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consumes every key-up, so none gets default handling during the splash.
		return true;
	}
}

/*
 * Shows a web page whose address comes in the pushurl intent extra, inside a WebView with
 * JavaScript and zoom on and file access off. The first load, each link click and each download
 * pass through isWebUrl, so only http and https addresses are loaded or handed to another app. A
 * ProgressBar follows page loading, and the close text or the back key leave the screen.
 */
package ui.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.jzplatform.R;

/** 打开传入的URL地址 */
public class OpenWeburlActivity extends BaseActivity {
	// 页面控件
	private WebView wvContext;
	private TextView tvClose;
	private ProgressBar pgBar;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.openweburl);

		// 关闭
		tvClose = (TextView) findViewById(R.id.tvClose);
		tvClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		pgBar = (ProgressBar) findViewById(R.id.pgBar);

		Intent intent = getIntent();
		String pushurl = intent.getStringExtra("pushurl");

		wvContext = (WebView) findViewById(R.id.wvContext);
		WebSettings webSettings = wvContext.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setAllowFileAccess(false);

		// 重写 shouldOverrideUrlLoading 让WebView本身来处理url
		wvContext.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isWebUrl(url)) {
					view.loadUrl(url);
				}
				return true;
			}
		});

		// The easiest way to handle a file download is to simply pass an intent
		// to open a browser to that file URL. 系统调用原生的浏览器进行下载
		wvContext.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				if (!isWebUrl(url))
					return;
				// The download is handed to whichever app handles ACTION_VIEW for that URL.
				OpenWeburlActivity.this.startActivity(new Intent(
						Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});

		// 设置进程框
		wvContext.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Progress below 5 is shown as 4 so the bar visibly starts at once; at 100 the bar
				// is hidden, and no code here makes it visible again.
				if (progress < 5) {
					pgBar.setProgress(4);
				} else {
					pgBar.setProgress(progress);
				}

				if (progress == 100) {
					pgBar.setVisibility(View.GONE);
				}

				super.onProgressChanged(view, progress);
			}
		});

		if (isWebUrl(pushurl)) {
			wvContext.loadUrl(pushurl);
		}
	}

	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	// 重写 onKeyDown
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's history first; only when there is no earlier page does
		// the key reach super and close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wvContext.canGoBack()) {
			wvContext.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Shows the page whose address arrives in the "showurl" extra in a WebView with JavaScript and
 * zoom enabled, keeping link navigation inside the view. Downloads with an http or https address
 * are handed to another app through an ACTION_VIEW intent. A progress bar tracks loading until it
 * reaches 100.
 */
package ui.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.jzplatform.R;

public class RegxieyiActivity extends BaseActivity {

	private WebView wvContext;
	private ProgressBar pgBar;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regxieyi);
		pgBar = (ProgressBar) findViewById(R.id.pgBar);
		String pushurl=this.getIntent().getStringExtra("showurl");

		wvContext=(WebView)findViewById(R.id.wvContext);
		wvContext.getSettings().setJavaScriptEnabled(true);// 让WebView支持可以执行Javascript	
		//启用support Zoom，默认为true
		wvContext.getSettings().setSupportZoom(true);
		wvContext.getSettings().setBuiltInZoomControls(true);
		
		wvContext.setWebViewClient(new WebViewClient(){   
			
		            @Override   
		            public boolean shouldOverrideUrlLoading(WebView view, String url) {  // 在WebView中打开链接，而不是交给外部浏览器
					// Loads the link in this same view; returning true tells WebView the URL has
					// been handled here.
					view.loadUrl(url);
		                // 如果不需要其他对点击链接事件的处理返回true，否则返回false   
		                     return true;    
		            }      
		    });
		
		wvContext.setDownloadListener(new DownloadListener() {
		    //downloadListenerv处理下载
		            public void onDownloadStart(String url, String userAgent,
		                            String contentDisposition, String mimetype,
		                            long contentLength) {
		                    // Null URLs and any other scheme are ignored, so no download starts
		                    // for them.
		                    if(url != null && (url.startsWith("http://") || url.startsWith("https://"))){
		                            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		                            startActivity(intent);
		                    }
		            }
		    });
		
		wvContext.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress below 5 is shown as 4 so the bar is visibly non-empty at the start of a
				// load. At 100 the bar is hidden, and nothing makes it visible again for later
				// pages.
				if (newProgress < 5) {
					pgBar.setProgress(4);
				} else {
					pgBar.setProgress(newProgress);
				}
				if (newProgress == 100) {
					pgBar.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		wvContext.loadUrl(pushurl);
	}
}

/*
 * Edits two contact values, received as the "qydh" and "qysj" extras and shown in etQydh and
 * etQysj, and returns them under the same keys with RESULT_OK when btnEnter is tapped.
 */
package ui.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldevel.jzplatform.R;

/**
 *基本资料---联系方式
 * 
 */
public class InputLxfsActivity extends Activity{
    
	private EditText etQydh;
	private EditText etQysj;
	private Button btnEnter;
	private TextView tvBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_lxfs);
		etQydh = (EditText) findViewById(R.id.etQydh);
		etQysj = (EditText) findViewById(R.id.etQysj);
		btnEnter = (Button) findViewById(R.id.btnEnter);
		btnEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The text is returned as typed, with no check, so an empty field comes back as an
				// empty string.
				Intent intent =new Intent();
				intent.putExtra("qydh", etQydh.getText().toString());
				intent.putExtra("qysj", etQysj.getText().toString());
        		// Leaving through tvBack sets no result, so the caller gets
        		// RESULT_CANCELED.
        		setResult(RESULT_OK, intent);
    			finish();
    			//-----隐藏键盘-----//
    			InputMethodManager imm = ((InputMethodManager) getSystemService(
        				Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(etQydh.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(etQysj.getWindowToken(), 0);
			}
		});
		tvBack = (TextView)findViewById(R.id.tvBack);
		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				//-----隐藏键盘-----//
    			InputMethodManager imm = ((InputMethodManager) getSystemService(
        				Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(etQydh.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(etQysj.getWindowToken(), 0);
			}
		});
		//-----加载数据--------------------------//
		Intent intent = getIntent();
		// A missing extra gives null, which setText shows as an empty field.
		String qydh = intent.getStringExtra("qydh");
		String qysj = intent.getStringExtra("qysj");
		etQydh.setText(qydh);
		etQysj.setText(qysj);
	}

}

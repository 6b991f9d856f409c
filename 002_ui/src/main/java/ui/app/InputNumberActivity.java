/*
 * Edits a value limited to MAX_COUNT characters, counted plainly, and returns it to the caller.
 * onCreate reads the limit (default 30), content, title, line count and hint from the starting
 * intent. The watcher trims excess characters and updates the remaining count. Enter returns a new
 * intent holding only the "content" extra, with RESULT_OK.
 */
package ui.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.jzplatform.R;

public class InputNumberActivity extends BaseActivity {
	
	private TextView tvTitle,tvLen,tvBack;
	private Button btnEnter;
	private EditText etContent;
    private TextWatcher mTextWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void afterTextChanged(Editable s) {
			editStart = etContent.getSelectionStart();
			editEnd = etContent.getSelectionEnd();

			// 先去掉监听器，否则会出现栈溢出
			etContent.removeTextChangedListener(mTextWatcher);

			while (s.toString().length() > MAX_COUNT) { // 当输入字符个数超过限制的大小时，进行截断操作
				// With the caret at the start there is nothing before it to delete, so everything
				// past MAX_COUNT is cut at once; e.g. 35 characters with a limit of 30 lose their
				// last 5.
				if (editStart <= 0) {
					s.delete(MAX_COUNT, s.length());
					break;
				}
				// Otherwise characters before the caret are removed one per pass, so typing a 31st
				// character at the caret with a limit of 30 removes just that character.
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			// 恢复监听器
			etContent.addTextChangedListener(mTextWatcher);
			
			setLeftCount();
		}
	};
    
    
	/**
	 * This is read from "maxlength" before setText below, so the watcher trims preset content to
	 * this limit.
	 */
	private int MAX_COUNT;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inputnumber);
		etContent = (EditText) findViewById(R.id.etContent);
		tvLen = (TextView)findViewById(R.id.tvLen);
		btnEnter = (Button)findViewById(R.id.btnEnter);
		btnEnter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("content", etContent.getText().toString());
				// 设置结果返回
				setResult(Activity.RESULT_OK, intent);
				finish();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
			}
		});
		tvBack = (TextView) findViewById(R.id.tvBack);
		tvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick( View arg0) {
				finish();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
			}
		});
		etContent.addTextChangedListener(mTextWatcher);
		etContent.setSelection(etContent.length());
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		Intent intent = getIntent();
		MAX_COUNT = intent.getIntExtra("maxlength", 30);
		String content = intent.getStringExtra("content");
		String title = intent.getStringExtra("title");
		int lines = intent.getIntExtra("lines", 5);
		String hint = intent.getStringExtra("hint");
		etContent.setText(content);
		etContent.setLines(lines);
		etContent.setHint(hint);
		tvTitle.setText(title);
		setLeftCount();
	}

	private void setLeftCount() {
		// The remaining count is MAX_COUNT minus the plain character count, e.g. 30 - 12 = 18.
		tvLen.setText(String.valueOf((MAX_COUNT - getInputCount())));

	}

	/**
	 * 
	 * 计算已经输入的字数
	 */

	private int getInputCount() {
		return etContent.getText().toString().length();
	}
}

/*
 * Edits free text under a weighted length limit and returns it to the caller. onCreate reads the
 * limit, content, title, line count and hint from the starting intent. The TextWatcher trims text
 * whose weighted length exceeds MAX_COUNT and refreshes the remaining count. Enter puts the text
 * into the starting intent as "content" and returns that intent with RESULT_OK, so the caller's
 * other extras come back too.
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

public class InputFormActivity extends BaseActivity {
	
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

			// 注意这里只能每次都对整个EditText的内容求长度，不能对删除的单个字符求长度
			// 因为是中英文混合，单个字符而言，calculateLength函数都会返回1
			while (calculateLength(s.toString()) > MAX_COUNT) { // 当输入字符个数超过限制的大小时，进行截断操作
				// Deletes characters before the caret (or from the end when the caret is at the
				// start) until the weighted length is within MAX_COUNT.
				if (editStart > 0) {
					// For example, with MAX_COUNT 2 and the caret at the end of "abcde" (weight
					// 2.5, rounded to 3), one pass removes 'e', and "abcd" weighs 2, which ends
					// the loop.
					s.delete(editStart - 1, editEnd);
					editStart--;
					editEnd--;
				} else {
					s.delete(s.length() - 1, s.length());
				}
			}
			// 恢复监听器
			etContent.addTextChangedListener(mTextWatcher);
			setLeftCount();
		}
	};
    
    
	/**
	 * This is the weighted limit from the "maxlength" extra, with a default of 100. It is read
	 * before setText, so the watcher already uses it on the preset content.
	 */
	private int MAX_COUNT;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inputform);
		etContent = (EditText) findViewById(R.id.etContent);
		tvLen = (TextView)findViewById(R.id.tvLen);
		btnEnter = (Button)findViewById(R.id.btnEnter);
		btnEnter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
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
		MAX_COUNT = intent.getIntExtra("maxlength", 100);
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

	// ASCII 字符按半个字计算，其余字符按一个字计算
	private long calculateLength(CharSequence c) {
		// For example, "abc" weighs 1.5 and rounds to 2, and "ab" plus one non-ASCII character
		// weighs 2. Math.round rounds halves up, so a single ASCII letter counts as 1. Codes 0 and
		// 127 fall outside the range and count as whole characters.
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int code = c.charAt(i);
			if (code > 0 && code < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}
		return Math.round(len);
	}

	private void setLeftCount() {
		// Shows MAX_COUNT minus the weighted length, e.g. 100 - 2 = 98 after "abc".
		tvLen.setText(String.valueOf((MAX_COUNT - getInputCount())));

	}

	/**
	 * 
	 * 计算已经输入的字数
	 */

	private long getInputCount() {
		return calculateLength(etContent.getText().toString());
	}
}

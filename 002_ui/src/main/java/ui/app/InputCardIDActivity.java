/*
 * Edits an 18-character ID number and returns it only when its last character matches the computed
 * check character. A TextWatcher trims input beyond 18 characters and refreshes the
 * remaining-count label. The enter button runs saveCardID, which completes a 17-character entry or
 * checks an 18-character one.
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
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.jzplatform.R;

public class InputCardIDActivity extends BaseActivity {
	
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

			// Deletes the character before the caret, one per pass, until at most 18 characters
			// remain; the count label is updated afterwards.
			while (s.toString().length() > 18) { // 当输入字符个数超过限制的大小时，进行截断操作
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			// 恢复监听器
			etContent.addTextChangedListener(mTextWatcher);
			
			setLeftCount();
		}
	};
    
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inputcardid);
		etContent = (EditText) findViewById(R.id.etContent);
		tvLen = (TextView)findViewById(R.id.tvLen);
		btnEnter = (Button)findViewById(R.id.btnEnter);
		btnEnter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveCardID();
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
		// The watcher is added before setText below, so preset content longer than 18 characters
		// is trimmed. tvLen is found above, so it is already set when the watcher calls
		// setLeftCount.
		etContent.addTextChangedListener(mTextWatcher);
		etContent.setSelection(etContent.length());
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		String content = getIntent().getStringExtra("content");
		etContent.setText(content);
		etContent.setLines(2);
		etContent.setHint("输入身份证号码，长度18位");
		tvTitle.setText("身份证号");
		
		setLeftCount();

	}
	
	protected void saveCardID() {
		try{
			String id = etContent.getText().toString();
			int paiLiShu = 0;
			// 身份证前17位的加权系数与校验码
			int[] xs = {7, 9, 10, 5, 8, 4, 2,1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
			char[] ss = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};
			// A 17-character entry is completed rather than returned. For example, seventeen '2's
			// sum to 200, and 200 % 11 = 2, so 'X' is appended and shown, and the user must press
			// enter again.
			if(id.length()==17){
				char[] d = id.toCharArray();
				for(int i = 0 ; i < d.length ; i++){
					// d[i] - 48 turns a digit character into its value, e.g. '7' (code 55) becomes
					// 7, before it is multiplied by the weight at the same position.
					paiLiShu += (d[i] - 48) * xs[i];
				}
				// The sum mod 11 picks the check code. For example, a sum of 100 gives 100 % 11 =
				// 1, which is '0'.
				char checkCode = ss[paiLiShu%11];
				String ss2 = id+checkCode;
				String msgValid17 = "您是输入的是17位的身份证号码，合法的身份证号码为";
				etContent.setText(ss2);
				CommFunClass.showShortToast(msgValid17+" : "+"\n"+ss2);
			}
			else if(id.length()==18){
				char[] d = id.toCharArray();
				for(int i = 0 ; i < d.length - 1 ; i++){
					if(d[i] < '0' || d[i] > '9'){
						CommFunClass.showShortToast("您输入的身份证号码是非法的");
						return;
					}
					paiLiShu += (d[i] - 48) * xs[i];
				}
				char checkCode = ss[paiLiShu%11];
				char c2 = id.charAt(17);
				// A lowercase x is accepted by comparing it as 'X'.
				if(c2=='x')
				{
					c2='X';
				}
				// Only a matching check character returns the number, as typed, under the
				// "content" extra.
				if(checkCode==c2){
					Intent intent = new Intent();
					intent.putExtra("content", etContent.getText().toString());
					// 设置结果返回
					setResult(Activity.RESULT_OK, intent);
					finish();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
				}
				else{
					// On a mismatch the first 17 characters are kept, the computed check character
					// replaces the last one, and the activity stays open.
					String msgInvalid = "您输入的身份证号码是非法的，合法的为";
					char[] iArrChar = new char[17];
					for(int i=0; i<id.length()-1;i++){
						iArrChar[i] = d[i];
					}
					String ss2 = new String(iArrChar);
					ss2 +=checkCode;
					etContent.setText(ss2);
					CommFunClass.showShortToast(msgInvalid+" : "+"\n"+ss2);
				}
			}
			else {
				CommFunClass.showShortToast("请输入17或18位的身份证号码！");
			}
		}
		catch(Exception e){
			CommFunClass.showShortToast("错误:" + e.getMessage());
		}
		
	}

	private void setLeftCount() {
		// Shows how many of the 18 characters are left, e.g. 18 - 17 = 1.
		tvLen.setText(String.valueOf(18 - getInputCount()));

	}

	/**
	 * 
	 * 计算已经输入的字数
	 */

	private int getInputCount() {
		return etContent.getText().toString().length();
	}
}

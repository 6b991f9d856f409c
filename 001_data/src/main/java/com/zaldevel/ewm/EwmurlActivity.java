/*
 * Screen where the user types a link, per its toast, and confirms it. OK sends the text as the obj
 * of a message to a DialogHandler built with the link result code. Empty text gets a toast
 * instead, and the back button closes the screen.
 */
package com.zaldevel.ewm;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zaldevel.baseclass.BaseConstants;
import com.zaldevel.commhandler.DialogHandler;
import com.zaldevel.commutils.CommFunClass;

public class EwmurlActivity extends Activity
{
	EditText edtEwmurl;
	Button btnOK;
	DialogHandler inputhandler = null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ewmurl);
		// The handler is created before any click can occur, so the OK listener can always send to
		// it.
		inputhandler = new DialogHandler(BaseConstants.Activity_Result_EwmUrl,this);
		comListener();
		edtEwmurl = (EditText) this.findViewById(R.id.edtEwmurl);
		btnOK = (Button) this.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View paramView)
			{
				String url  = edtEwmurl.getText().toString();
				// Only an exactly empty string is rejected; text made only of spaces is still
				// sent.
				if("".equals(url))
				{
					CommFunClass.showShortToast(EwmurlActivity.this, "二维码链接不能为空。");
				}
				else
				{
					Message msg = new Message();
					msg.obj = url;
					inputhandler.sendMessage(msg);
				}
			}
		});
	}
	public void comListener()
	{
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View paramView)
			{
				finish();
			}
		});
	}

}

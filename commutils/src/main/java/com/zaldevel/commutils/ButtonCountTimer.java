/*
 * Drives a countdown label on a button: each one-second tick disables it and shows whole seconds
 * left plus a suffix, and on finish it restores the given label and makes it clickable again.
 */
package com.zaldevel.commutils;

import android.os.CountDownTimer;
import android.widget.Button;

public class ButtonCountTimer extends CountDownTimer
{
	Button buttontimer;
	String buttontext;
	String timertext;
	public ButtonCountTimer(long millisInFuture, Button ButtonTimer, String ButtonText, String TimerText) {
		super(millisInFuture, 1000);
		this.buttontimer = ButtonTimer;
		this.buttontext = ButtonText;
		this.timertext  = TimerText;
	}

	@Override
	public void onFinish()
	{
		buttontimer.setText(buttontext);
		buttontimer.setClickable(true);
	}

	@Override
	public void onTick(long millisUntilFinished)
	{
		buttontimer.setClickable(false);
		buttontimer.setText(millisUntilFinished / 1000 + timertext);
	}
}

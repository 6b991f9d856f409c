/*
 * Shows a looping loading image in a centred horizontal layout. A Timer task posts an empty
 * message every 300 ms, and the Handler swaps the image on each one. setStart and setStop drive
 * the timer. The window attach and detach callbacks stop it on detach and restart it on reattach
 * if it was running.
 */
package com.zaldevel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaldevel.commutils.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Loading animation. Image 01 is shown only at first, then 02, 03 and 04 repeat every 300 ms.
 */
public class ProgressLayout extends LinearLayout {
	/**
	 * Created in the constructor but not scheduled until setStart; setStop cancels it and sets it
	 * to null.
	 */
	protected Timer runTimer;
	protected TimerTask runTimerTask;
	protected int runOrderNum = 1;
	protected Handler runTimerHandler;
	protected ImageView runIV;
	private boolean runStarted;
	private boolean runResume;
	
	@SuppressLint("HandlerLeak")
	public ProgressLayout(Context context,AttributeSet attrs) {
		super(context,attrs);
		runIV = new ImageView(context, attrs);
		runIV.setImageResource(R.drawable.ic_loading_msgplus_01);
		runIV.setPadding(0, 0, 0, 0);
	
		setGravity(Gravity.CENTER);// 设置显示位置
	    setOrientation(LinearLayout.HORIZONTAL);//显示方式
	    addView(runIV);
		//变换处理
		runTimer = new Timer();  
		runTimerTask = new TimerTask() {  
			@Override  
			public void run() {  
				runTimerHandler.sendEmptyMessage(0);  
			}  
		};
	    // Assigned after the task but before any tick, because ticks begin only in setStart.
	    runTimerHandler = new Handler(){  
	        @Override  
	        public void handleMessage(Message msg) {  
	        	if(runOrderNum == 1){
	        		runIV.setImageResource(R.drawable.ic_loading_msgplus_02);
	        		runOrderNum = 2;
	        	}else if(runOrderNum == 2){
	        		runIV.setImageResource(R.drawable.ic_loading_msgplus_03);
	        		runOrderNum = 3;
	        	}else if(runOrderNum == 3){
	        		runIV.setImageResource(R.drawable.ic_loading_msgplus_04);
	        		runOrderNum = 1;
	        	};   
	            super.handleMessage(msg);  
	        }  
	    };
	}
	
	//开始播放
	public void setStart(){
		runResume = false;
		runStarted = true;
		// A cancelled Timer cannot schedule again, so after setStop a new one is made here.
		if(runTimer==null) {
			runTimer = new Timer();
		}
		// Cancelling the previous task keeps repeated setStart calls from leaving two tasks on one
		// timer, which would advance frames twice as often.
		if(runTimerTask!=null) {
			runTimerTask.cancel();
		}
		runTimerTask = new TimerTask() {  
			@Override  
			public void run() {  
				runTimerHandler.sendEmptyMessage(0);  
			}  
		};
		runTimer.schedule(runTimerTask, 0, 300);
	}
	//停止播放
	public void setStop(){
		runStarted = false;
		runResume = false;
		if(runTimer!=null) {
			runTimer.cancel();
			runTimer.purge();
			runTimer=null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(runResume) {
			setStart();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// setStop clears runResume, so the running state is read first and put back afterwards.
		// onAttachedToWindow then restarts the animation only if it was playing when detached.
		boolean resume = runStarted;
		setStop();
		runResume = resume;
		super.onDetachedFromWindow();
	}
}

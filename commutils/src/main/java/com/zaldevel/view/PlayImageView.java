/*
 * Horizontal layout holding one image that cycles through three frames while playing. The boolean
 * at index 0 of its styleable picks one of two drawable sets, with the first set as default.
 * setStart schedules a timer every 300 ms whose task only sends a message. The handler made in the
 * constructor then changes the frame on the thread that built the view, in the order 1, 2, 3, 1.
 * setStop cancels the timer and goes back to frame 1, and setDownload shows the set's default
 * image.
 */
package com.zaldevel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaldevel.commutils.R;

import java.util.Timer;
import java.util.TimerTask;

public class PlayImageView extends LinearLayout {
	protected Timer runTimer;
	protected TimerTask runTimerTask;
	protected int runOrderNum = 1;
	protected Handler runTimerHandler;
	protected ImageView runIV;
	private int runImage01,runImage02,runImage03,runImageDefault;
	private boolean PlayLeft;
	
	
	@SuppressLint({ "HandlerLeak" })
	public PlayImageView(Context context,AttributeSet attrs) {
		super(context,attrs);
		
		// 获取自定的各种属性
		TypedArray typeArray = context.obtainStyledAttributes(attrs,
				R.styleable.PlayImageView);
		PlayLeft = typeArray.getBoolean(0, true);
		typeArray.recycle();
		if(PlayLeft){
			this.runImageDefault = R.drawable.add;
			this.runImage01 = R.drawable.adc;
			this.runImage02 = R.drawable.adb;
			this.runImage03 = R.drawable.ada;
		}else{
			this.runImage01 = R.drawable.arc;
			this.runImage02 = R.drawable.arb;
			this.runImage03 = R.drawable.ara;
			this.runImageDefault = R.drawable.ard;
		}
		
		runIV = new ImageView(context, attrs);
		runIV.setImageResource(this.runImage01);
		runIV.setPadding(0, 0, 0, 0);
	
		setGravity(Gravity.CENTER);// 设置显示位置
	    setOrientation(LinearLayout.HORIZONTAL);//显示方式
	    addView(runIV);
		//变换处理
	    runTimerHandler = new Handler(){  
	        @Override  
	        public void handleMessage(Message msg) {  
	        	// runOrderNum names the frame on screen; e.g. at 2 the next tick shows frame 3 and
	        	// stores 3.
	        	if(runOrderNum == 1){
	        		runIV.setImageResource(runImage02);
	        		runOrderNum = 2;
	        	}else if(runOrderNum == 2){
	        		runIV.setImageResource(runImage03);
	        		runOrderNum = 3;
	        	}else if(runOrderNum == 3){
	        		runIV.setImageResource(runImage01);
	        		runOrderNum = 1;
	        	};   
	            super.handleMessage(msg);  
	        }  
	    };
	}
	
	//开始播放
	public void setStart(){
		runTimer = new Timer();  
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
		runIV.setImageResource(runImage01);
		runOrderNum =1;
		// Cancelling happens only when a timer exists, so setStop before setStart just resets the
		// frame.
		if(runTimer!=null) {
			runTimer.cancel();
			runTimer.purge();
			runTimer=null;
			runTimerTask.cancel();
			runTimerTask = null;
		}
	}
	
	//DownLoad
	public void setDownload(){
		// The next tick of a running timer replaces this image, since setDownload does not cancel
		// the timer.
		runIV.setImageResource(this.runImageDefault);
	}
}

/*
 * Press-and-hold voice recorder screen. onCreate points an AudioRecordManager at a per-day
 * subfolder of the audioDir extra, named by a random UUID. The touch listener starts recording on
 * press and tracks whether the finger has left the button. On release it either discards the file,
 * when cancelled or too short, or posts PRESS_STATE. The handler then stops recording, measures
 * the length and returns the path, creation time, name and length as the activity result.
 * OpenAudio starts the screen for a result.
 */
package com.zaldevel.medias;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldevel.baseclass.BaseConstants;
import com.zaldevel.commutils.CommFunClass;

import java.io.File;
import java.util.Date;
import java.util.UUID;

public class AudioRecordActivity extends Activity
{
    /**
     * 手指按住按钮，提示松开停止录音
     */
    private static final int PRESS_STATE = 1;

    /**
     * 手指抬起，恢复长按开始录音的提示
     */
    private static final int RELEASE_STATE = 2;

    /**
     * 手指离开按钮，取消录音
     */
    private static final int CANCLE_STATE = 5;
    
    private ImageButton recordBtn;
    
    private LinearLayout recordLayout;

    private TextView timeTV;// 提示文本录音时间
    
    private TextView tipsBottomTV;// 提示文本按住录音或松开停止录音

    private LinearLayout tipsTopLayout;// 短时间录音提示
    
    private AudioRecordManager audioRecordManager;
    
    private long createDate;//音频文件标识
    
    private String fileName;//音频文件标识

    private boolean isCancel = false;// 标识是否取消本次录音

    /**
     * Non-null while a two-second timer for hiding the short-recording tip is running, so that a
     * second timer is never started.
     */
    private Thread checkShortTimeThread = null;

    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.audiorecord);
	initView();
	audioRecordManager = new AudioRecordManager(this, timeTV);
	createDate = (new Date()).getTime();
	fileName = UUID.randomUUID().toString();
	// Defaults to 30 when the caller passed no recordTime extra.
	int recordTime = getIntent().getIntExtra("recordTime", 30);
	String audioDir = getIntent().getStringExtra("audioDir");
	// The folder is audioDir followed by createDate formatted as yyyyMMdd, so recordings are
	// grouped by day.
	String dir = audioDir +"/"+ CommFunClass.getDateFarmat(createDate, "yyyyMMdd");
	File mediaStorageDir = new File(dir);
	if (!mediaStorageDir.exists())
		mediaStorageDir.mkdirs();
	audioRecordManager.setMyParam(recordTime,dir,fileName);
	setEvent();
    }
    
    /**
     * Handles only PRESS_STATE; any other what value is ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
	public void handleMessage(Message msg)
	{
	    switch (msg.what)
	    {
	    case PRESS_STATE:
		hideTimeView();

		// 停止录音并返回录音结果
		audioRecordManager.timerStop();
		audioRecordManager.stopAudion();
		int audioLen = 0;
		try
		{
			Uri mUri = Uri.fromFile(new File(audioRecordManager.getmRecordFile().getAbsolutePath()));
			MediaPlayer mPlayer = MediaPlayer.create(AudioRecordActivity.this, mUri);
			// Duration is in milliseconds and is truncated to whole seconds, so 4700 ms gives 4.
			// Any exception, including create returning null, leaves audioLen at 0.
			audioLen = mPlayer.getDuration()/1000; 
			mPlayer.release();
		}
		catch(Exception ex)
		{
			
		}
		// The caller receives the file path, creation time, UUID name and length in seconds.
		Intent lintent = new Intent();
		lintent.putExtra("AudioPath",audioRecordManager.getmRecordFile().getAbsolutePath());
		lintent.putExtra("CreateDate",createDate);
		lintent.putExtra("AudioName",fileName);
		lintent.putExtra("AudioLen",audioLen);
		setResult(Activity.RESULT_OK,lintent);
		finish();
		break;
	    }
	}
    };
   

    private void setEvent()
    {
	recordBtn.setOnTouchListener(new View.OnTouchListener()
	{
	    @SuppressLint("ClickableViewAccessibility")
	    @Override
	    public boolean onTouch(View v, MotionEvent event)
	    {
		// Rebuilds the manager with the same steps as onCreate if the field is null.
		if(audioRecordManager == null)
		{
			audioRecordManager = new AudioRecordManager(AudioRecordActivity.this, timeTV);
			createDate = (new Date()).getTime();
			fileName = UUID.randomUUID().toString();
			int recordTime = getIntent().getIntExtra("recordTime", 30);
			String audioDir = getIntent().getStringExtra("audioDir");
			String dir = audioDir +"/"+ CommFunClass.getDateFarmat(createDate, "yyyyMMdd");
			File mediaStorageDir = new File(dir);
			if (!mediaStorageDir.exists())
				mediaStorageDir.mkdirs();
			audioRecordManager.setMyParam(recordTime,dir,fileName);
		}
		// 按下按钮
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
		    recordBtn.setBackgroundResource(R.drawable.btn_press_record);
		    hideShortTimeLayout();
		    showTimeView();// 显示录音时间
		    tipsBottomChange(PRESS_STATE);// 状态改变
		    // Whenever the manager calls back, the same PRESS_STATE path used for a normal release
		    // stops recording and returns the result.
		    audioRecordManager.record(new AudioRecordManager.OnRecordFinishListener()
		    {
			@Override
			public void onRecordFinish()
			{
			    handler.sendEmptyMessage(PRESS_STATE);
			}
		    });// 开始录音

		}
		// 手指抬起，说明录音结束
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
		    // 如果取消标识为真，那么取消
		    if (isCancel)
		    {
			if(audioRecordManager.getmRecordFile() != null){
			    audioRecordManager.getmRecordFile().delete();
			}
			audioRecordManager.timerStop();
			audioRecordManager.stopAudion();
			hideTimeView();
			recordBtn.setBackgroundResource(R.drawable.btn_record);
			tipsBottomChange(RELEASE_STATE);
			isCancel = false;

		    }
		    else
		    {
			tipsBottomChange(RELEASE_STATE);

			// 这里是小于2秒时，弹出提示
			if (audioRecordManager.getTimeCount() > 1)
			{
			    handler.sendEmptyMessage(PRESS_STATE);
			}
			else
			{
			    if(audioRecordManager.getmRecordFile() != null){
				audioRecordManager.getmRecordFile().delete();
			    }
			    recordBtn.setBackgroundResource(R.drawable.btn_record);
			    audioRecordManager.timerStop();
			    audioRecordManager.stopAudion();
			    showShortTimeLayout();
			    hideTimeView();// 隐藏录音时间
			    if (checkShortTimeThread == null)
			    {
				// Sleeps 2000 ms off the main thread, then posts to shortTimeHandler so the tip is
				// hidden on the main thread.
				checkShortTimeThread = new Thread()
				{
				    @Override
				    public void run()
				    {
					try
					{
					    sleep(2000);
					} catch (InterruptedException e)
					{
					    e.printStackTrace();
					}
					shortTimeHandler.obtainMessage(0, null)
					.sendToTarget();
					checkShortTimeThread = null;
				    }
				};
				checkShortTimeThread.start();
			    }
			}
		    }
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{// 如果手指移动出去范围，做出相应提示
		    // getX and getY here are relative to recordBtn, which matches the bounds check in
		    // isTouchInItem.
		    int x = (int) event.getX();
		    int y = (int) event.getY();
		    boolean isInButton = isTouchInItem(recordBtn, x, y);
		    if (isInButton)
		    {
			recordBtn.setBackgroundResource(R.drawable.btn_press_record);
			tipsBottomChange(PRESS_STATE);
			isCancel = false;
		    }
		    else
		    {
			recordBtn.setBackgroundResource(R.drawable.btn_press_record_cancle);
			tipsBottomChange(CANCLE_STATE);
			isCancel = true;
		    }
		}
		// Returning false lets the button's own touch handling run, which keeps the MOVE and UP
		// events of the gesture arriving here.
		return false;
	    }

	});
    }
    
    @SuppressLint("HandlerLeak")
    Handler shortTimeHandler = new Handler()
    {
	@Override
	public void handleMessage(Message msg)
	{
	    // Hides the tip only if it is still showing, for example when a later press has not
	    // already hidden it.
	    if (tipsTopLayout.getVisibility() == View.VISIBLE)
	    {
		hideShortTimeLayout();
	    }
	};
    };

    /**
     * 显示录音时间
     */
    private void showTimeView()
    {
	timeTV.setVisibility(View.VISIBLE);
    }
    
    /**
     * 隐藏录音时间
     */
    private void hideTimeView()
    {
	timeTV.setVisibility(View.GONE);
    }
    
    
    //显示短时间布局
    private void showShortTimeLayout()
    {
        tipsTopLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏短时间布局
     */
    private void hideShortTimeLayout()
    {
        tipsTopLayout.setVisibility(View.GONE);
    }
    /**
     * 初始化控件
     */
    private void initView()
    {
        recordLayout = (LinearLayout)findViewById(R.id.record_layout);
        showRecordLayout();
        tipsTopLayout = (LinearLayout)findViewById(R.id.tip_top);
        tipsBottomTV = (TextView) findViewById(R.id.tips_bottom);
        timeTV = (TextView) findViewById(R.id.time_tv);
        recordBtn = (ImageButton) findViewById(R.id.record_btn);
    }
    
    //显示录音布局
    private void showRecordLayout()
    {
        recordLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 根据不同状态显示提示tips
     */
    private void tipsBottomChange(int state)
    {
        // Any state other than the three constants leaves the tip unchanged.
        switch (state)
        {
        case PRESS_STATE:
            tipsBottomTV.setText("松开停止录音");
            tipsBottomTV.setTextColor(getResources().getColor(R.color.black));
            break;
        case RELEASE_STATE:
            tipsBottomTV.setText("长按开始录音");
            tipsBottomTV.setTextColor(getResources().getColor(R.color.black));
            break;

        case CANCLE_STATE:
            tipsBottomTV.setText("松开取消录音");
            tipsBottomTV.setTextColor(getResources().getColor(
                    R.color.cancel));
            break;

        default:
            break;
        }
    }

    
    
   
    
   
    
    /**
     * 检查触点是否在按钮区域内
     */
    private boolean isTouchInItem(View dragView, int x, int y)
    {
	if (dragView == null)
	{
	    return false;
	}
	// Bounds are inclusive, so a point exactly on the right or bottom edge still counts as inside.
	if (x < 0 || x > dragView.getWidth() || y < 0 || y > dragView.getHeight())
	{
	    return false;
	}
	return true;
    }
    
    /**
     * The result comes back with the request code Activity_Result_Audio.
     */
    public static void OpenAudio(Activity context,int recordTime,String audioDir) 
	{
		Intent i = new Intent(context, AudioRecordActivity.class);
		i.putExtra("recordTime", recordTime);
		i.putExtra("audioDir", audioDir);
		context.startActivityForResult(i,BaseConstants.Activity_Result_Audio);
	}
}

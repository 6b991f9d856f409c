/*
 * Records a video while the shoot button is held and returns the file's path, name, creation time
 * and length in seconds to the calling activity. OpenVideo passes the time limit and base folder
 * as extras. On each resume, after a 200 ms delay, the activity builds a fresh recorder view and
 * file name, opens the camera on a worker thread and shows the button once the camera is ready.
 * Touch events drive the take: sliding off the button arms cancel, lifting deletes a cancelled or
 * too-short take, and a kept take goes through the handler to finishActivity. The isCancel,
 * isIniting and isFinish flags are shared by the touch listener, the recorder callback, the worker
 * thread and the lifecycle methods.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldevel.baseclass.BaseConstants;
import com.zaldevel.commutils.CommFunClass;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

public class VideoRecordActivity extends Activity {
	/**
	 * Epoch milliseconds taken at each re-init; it names the day folder and is returned as
	 * CreateDate.
	 */
	private long createDate;
	/**
	 * Random UUID given to the recorder view as the file name and returned as VideoName.
	 */
	private String fileName;
	private VideoRecordView mRecorderView;
	private LinearLayout mRecorderLayout;
	private Button mShootBtn;
	private ImageView camera_preview;
	private TextView shortTime_tv;
	private View shortTimeLayout;
	/**
	 * True while the finger has slid outside the shoot button during a take; lifting then discards
	 * the take.
	 */
	private boolean isCancel = false;
	/**
	 * Cleared by onSaveInstanceState and set again on each re-init; finishActivity sets a result
	 * only while it is true.
	 */
	private boolean isFinish = true;
	/**
	 * Holds the pending thread that hides the short-take hint; non-null means one is already
	 * counting down.
	 */
	private Thread checkShortTimeThread = null;
	/**
	 * True from re-init until the camera is open; while it is set, the touch listener ignores
	 * every event.
	 */
	private boolean isIniting = false;

	@SuppressLint("HandlerLeak")
	private Handler initHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			camera_preview.setVisibility(View.GONE);
			mShootBtn.setVisibility(View.VISIBLE);
		}
	};
	@SuppressLint("HandlerLeak")
	Handler shortTimeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (shortTimeLayout.getVisibility() == View.VISIBLE) {
				hideShortTimeLayout();
			}
		}
	};

	/**
	 * Starts this activity for a result under BaseConstants.Activity_Result_Video; a missing
	 * recordTime extra later falls back to 10.
	 */
	public static void OpenVideo(Activity context, int recordTime,
			String videoDir) {
		Intent intent = new Intent(context, VideoRecordActivity.class);
		intent.putExtra("recordTime", recordTime);
		intent.putExtra("videoDir", videoDir);
		context.startActivityForResult(intent, BaseConstants.Activity_Result_Video);
	}

	public interface OnShootCompletionListener {
		public void OnShootSuccess(String videoPath, int videoLen);

		public void OnShootFailure();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videorecord);
		initView();
	}

	private void initView() {
		mRecorderLayout = (LinearLayout) findViewById(R.id.movieRecorderLayout);
		shortTimeLayout = findViewById(R.id.shrotTime);
		mShootBtn = (Button) findViewById(R.id.shoot_button);
		mShootBtn.setVisibility(View.GONE);
		shortTime_tv = (TextView) findViewById(R.id.shortTime_tv);
		camera_preview = (ImageView) findViewById(R.id.camera_preview);
	}

	@SuppressLint("InlinedApi")
	private void initRecordView() {
		createDate = new Date().getTime();
		fileName = UUID.randomUUID().toString();
		// The view of an earlier resume goes first; detaching it releases its camera.
		mRecorderLayout.removeAllViews();
		mRecorderView = new VideoRecordView(this);
		mRecorderLayout.addView(mRecorderView);
		// The limit passed to the recorder view; 10 when the caller gave none.
		int maxReordTime = getIntent().getIntExtra("recordTime", 10);
		String videoFileDir = getIntent().getStringExtra("videoDir");
		// Takes are grouped by day: base folder + "/" + createDate formatted as yyyyMMdd.
		videoFileDir += "/"
				+ CommFunClass.getDateFarmat(createDate, "yyyyMMdd");
		File mediaStorageDir = new File(videoFileDir);
		if (!mediaStorageDir.exists()) {
			mediaStorageDir.mkdirs();
		}
		mRecorderView.setMyParam(maxReordTime, videoFileDir, fileName);
		mShootBtn.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isIniting) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						hideShortTimeLayout();
						mRecorderView.cancelVolumn(VideoRecordActivity.this);
						mRecorderView
								.record(new VideoRecordView.OnRecordFinishListener() {
									@Override
									public void onRecordFinish() {
										// A take slid off to cancel is not kept at the limit;
										// lifting the finger deletes it.
										if (!isCancel) handler.sendEmptyMessage(1);
									}
								});

					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// Cancelled take: the partial file is deleted, recording is stopped, and
						// the button, hint and progress bar return to the record look, ready for a
						// new press.
						if (isCancel) {
							if (mRecorderView.getmRecordFile() != null)
								mRecorderView.getmRecordFile().delete();
							mRecorderView.shortStop();
							isCancel = false;
							hideShortTimeLayout();
							mShootBtn.setTextColor(getResources().getColor(
									R.color.record));
							mRecorderView.hideProgressBar();
						} else {
							// Only a time count above 10 is kept and sent on to finishActivity; a
							// count of exactly 10 or less is deleted as too short, and the hint is
							// shown for 3 s.
							if (mRecorderView.getTimeCount() > 10) {
								handler.sendEmptyMessage(1);
							} else {
								if (mRecorderView.getmRecordFile() != null)
									mRecorderView.getmRecordFile().delete();
								mRecorderView.shortStop();
								showShortTimeLayout(1);
								// While one timer is pending no second one starts, so repeated
								// short takes hide the hint 3 s after the first.
								if (checkShortTimeThread == null) {
									checkShortTimeThread = new Thread() {
										public void run() {
											try {
												sleep(3000);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											shortTimeHandler.obtainMessage(0,
													null).sendToTarget();
											// Cleared after posting so the next short take can
											// start a new timer.
											checkShortTimeThread = null;
										}
									};
									checkShortTimeThread.start();
								}
							}
						}
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

						// The listener's coordinates are relative to the button, so isTouchInItem
						// can compare them with its own width and height.
						boolean isInButton = isTouchInItem(mShootBtn, (int) event
								.getX(), (int) event.getY());
						// Moving back inside undoes the cancel state; moving out switches the
						// hint, text colour and progress bar to the cancel look.
						if (isInButton) {
							hideShortTimeLayout();
							mShootBtn.setTextColor(getResources().getColor(
									R.color.record));
							mRecorderView.setProgressBarRecord();
							isCancel = false;
						} else {
							showShortTimeLayout(2);
							mShootBtn.setTextColor(getResources().getColor(
									R.color.cancel));
							mRecorderView.setProgressBarCancel();
							isCancel = true;
						}
					}
				}
				return true;
			}

		});

	}

	/**
	 * Case 1 shows the keep-holding hint after a too-short take and case 2 the release-to-cancel
	 * hint; any other value keeps the old text but still shows the layout.
	 */
	private void showShortTimeLayout(int mCase) {
		switch (mCase) {
		case 1:
			shortTime_tv.setText("手指不要离开");
			break;
		case 2:
			shortTime_tv.setText("松开取消");
			break;
		}
		shortTimeLayout.setVisibility(View.VISIBLE);
	}

	private void hideShortTimeLayout() {
		// INVISIBLE rather than GONE, so the layout keeps its space while hidden.
		shortTimeLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume. Each resume makes a new VideoRecordView in place of the old
		// one, a new UUID file name and a new createDate.
		Handler handler = new Handler();
		// initRecordView and the camera start run 200 ms after resume, posted to the UI thread's
		// queue.
		handler.postDelayed(updateRecordView, 200);
	}

	Runnable updateRecordView = new Runnable() {
		public void run() {
			initRecordView();
			// Set only after the listener is attached and before the worker starts, so a press
			// during camera start-up is ignored.
			isIniting = true;
			new Thread() {
				public void run() {
					try {
						// setCallBack and initCamera run off the UI thread; only after both return
						// does the button appear and touches count.
						mRecorderView.setCallBack();
						mRecorderView.initCamera();
						initHandler.sendEmptyMessage(0);
						isIniting = false;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
			// Re-enables the result that an earlier onSaveInstanceState turned off.
			isFinish = true;
		}
	};

	@Override
	public void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);
		// After the state is saved, the take is stopped and, with isFinish false, a later
		// finishActivity closes without setting a result, so the caller sees RESULT_CANCELED.
		this.isFinish = false;
		if (mRecorderView != null) {
			mRecorderView.stop();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			finishActivity();
		}
	};

	private void finishActivity() {
		if (isFinish) {
			// Recording is stopped before the file is opened to read its duration.
			mRecorderView.stop();
			int videoLen = 0;
			try {
				Uri videoUri = Uri.fromFile(new File(mRecorderView
						.getmRecordFile().getAbsolutePath()));
				MediaPlayer mPlayer = MediaPlayer.create(this, videoUri);
				// Milliseconds become whole seconds by integer division, e.g. 12,500 ms gives 12.
				videoLen = mPlayer.getDuration() / 1000;
				mPlayer.release();
			} catch (Exception e) {
				// the length stays as far as it could be read
			}
			// Extras read by the caller: VideoPath, CreateDate, VideoName and VideoLen.
			Intent intent = new Intent();
			intent.putExtra("VideoPath", mRecorderView.getmRecordFile()
					.getAbsolutePath());
			intent.putExtra("CreateDate", createDate);
			intent.putExtra("VideoName", fileName);
			intent.putExtra("VideoLen", videoLen);
			setResult(Activity.RESULT_OK, intent);
		}
		// Runs whether or not a result was set.
		finish();
	}

	/**
	 * Bounds are inclusive: with a 200-pixel-wide button, x values 0 and 200 count as inside,
	 * while -1 and 201 count as outside.
	 */
	private boolean isTouchInItem(View dragView, int x, int y) {
		if (dragView == null)
			return false;
		if (x < 0 || x > dragView.getWidth() || y < 0
				|| y > dragView.getHeight()) {
			return false;
		}
		return true;
	}
}

package com.zaldevel.medias;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldevel.baseclass.BaseConstants;

import java.io.File;
import java.util.Locale;

/**
 * Records the microphone (AMR) into dir/fileName.mp3_ and counts the seconds in timeView. At the
 * time limit it stops by itself and calls the finish listener.
 */
public class AudioRecordManager {
    public interface OnRecordFinishListener {
        void onRecordFinish();
    }

    private final Context context;
    private final TextView timeView;
    private int maxSeconds = 30;
    private String dir;
    private String fileName;
    private MediaRecorder recorder;
    private File mRecordFile;
    private int timeCount;
    private OnRecordFinishListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            timeCount++;
            showTime();
            if (timeCount >= maxSeconds) {
                stopAudion();
                if (listener != null) {
                    listener.onRecordFinish();
                }
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public AudioRecordManager(Context context, TextView timeView) {
        this.context = context;
        this.timeView = timeView;
    }

    /** Time limit in seconds and the file to record into (dir/fileName plus the audio extension). */
    public void setMyParam(int maxSeconds, String dir, String fileName) {
        this.maxSeconds = maxSeconds;
        this.dir = dir;
        this.fileName = fileName;
    }

    /** Starts a take; a failed start leaves the count at 0 (too short to keep). */
    public void record(OnRecordFinishListener listener) {
        this.listener = listener;
        timerStop();
        stopAudion();
        timeCount = 0;
        showTime();
        mRecordFile = new File(dir, fileName + "." + BaseConstants.File_Mp3);
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(mRecordFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            recorder = null;
            Toast.makeText(context, "无法录音，请检查麦克风。", Toast.LENGTH_SHORT).show();
            return;
        }
        handler.postDelayed(tick, 1000);
    }

    public void timerStop() {
        handler.removeCallbacks(tick);
    }

    /** Stops and releases the recorder; safe to call more than once. */
    public void stopAudion() {
        timerStop();
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stopped right after the start: nothing was written
            }
            recorder.release();
            recorder = null;
        }
    }

    /** The file of the last take; null before the first. */
    public File getmRecordFile() {
        return mRecordFile;
    }

    /** Whole seconds recorded in the last take. */
    public int getTimeCount() {
        return timeCount;
    }

    private void showTime() {
        timeView.setText(String.format(Locale.US, "%d:%02d", timeCount / 60, timeCount % 60));
    }
}

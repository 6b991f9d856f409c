package com.zaldevel.medias;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zaldevel.baseclass.BaseConstants;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Camera preview and video recorder (layout videorecord_bind_view). A take goes to
 * dir/fileName.mp4_ and is counted in tenths of a second: progressBar1 shows it while recording,
 * progressBar2 while the finger is off the button (cancel). At the time limit it stops by itself
 * and calls the finish listener.
 */
public class VideoRecordView extends LinearLayout implements SurfaceHolder.Callback {
    public interface OnRecordFinishListener {
        void onRecordFinish();
    }

    /** Length of one count of getTimeCount, in ms. */
    private static final int TICK = 100;
    /** Preferred video width; the supported size nearest to it is used. */
    private static final int VIDEO_WIDTH = 640;

    private final SurfaceHolder surfaceHolder;
    private final ProgressBar progressBar1;
    private final ProgressBar progressBar2;
    private volatile Camera camera;
    private MediaRecorder mediaRecorder;
    private File mRecordFile;
    private int maxTicks = 10 * 1000 / TICK;
    private int timeCount;
    private OnRecordFinishListener listener;
    private AudioManager audioManager;
    private int savedVolume = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            timeCount++;
            progressBar1.setProgress(timeCount);
            progressBar2.setProgress(timeCount);
            if (timeCount >= maxTicks) {
                stopRecord();
                if (listener != null) {
                    listener.onRecordFinish();
                }
            } else {
                handler.postDelayed(this, TICK);
            }
        }
    };

    public VideoRecordView(Context context) {
        this(context, null);
    }

    public VideoRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutInflater.from(context).inflate(R.layout.videorecord_bind_view, this);
        surfaceHolder = ((SurfaceView) findViewById(R.id.surfaceview)).getHolder();
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);
        hideProgressBar();
    }

    /** Time limit in seconds and the file to record into (dir/fileName plus the video extension). */
    public void setMyParam(int maxSeconds, String dir, String fileName) {
        maxTicks = maxSeconds * 1000 / TICK;
        progressBar1.setMax(maxTicks);
        progressBar2.setMax(maxTicks);
        mRecordFile = new File(dir, fileName + "." + BaseConstants.File_Mp4);
    }

    public void setCallBack() {
        surfaceHolder.addCallback(this);
    }

    /** Opens the back camera and starts the preview once the surface exists (worker thread). */
    public void initCamera() throws IOException {
        if (camera != null) {
            freeCamera();
        }
        Camera opened;
        try {
            opened = Camera.open();
        } catch (RuntimeException e) {
            throw new IOException("camera unavailable", e);
        }
        if (opened == null) {
            throw new IOException("no back camera");
        }
        opened.setDisplayOrientation(90);
        try {
            Camera.Parameters parameters = opened.getParameters();
            List<String> modes = parameters.getSupportedFocusModes();
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                opened.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            // default focus
        }
        camera = opened;
        if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
            startPreview();
        }
    }

    private synchronized void startPreview() {
        Camera cam = camera;
        if (cam == null) {
            return;
        }
        try {
            cam.setPreviewDisplay(surfaceHolder);
            cam.startPreview();
        } catch (IOException e) {
            // no preview; recording still works
        } catch (RuntimeException e) {
            // the camera was released meanwhile
        }
    }

    /** Mutes the system sounds (recorder start and stop beeps) until the take ends. */
    public void cancelVolumn(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && savedVolume < 0) {
            try {
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
            } catch (RuntimeException e) {
                savedVolume = -1;
            }
        }
    }

    private void restoreVolume() {
        if (audioManager != null && savedVolume >= 0) {
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedVolume, 0);
            } catch (RuntimeException e) {
                // left muted by the system
            }
        }
        savedVolume = -1;
    }

    /** Starts a take; without a camera or on a failed start the count stays 0 (too short). */
    public void record(OnRecordFinishListener listener) {
        this.listener = listener;
        endTake();
        timeCount = 0;
        progressBar1.setProgress(0);
        progressBar2.setProgress(0);
        setProgressBarRecord();
        Camera cam = camera;
        if (cam == null || mRecordFile == null) {
            return;
        }
        mediaRecorder = new MediaRecorder();
        try {
            cam.unlock();
            mediaRecorder.setCamera(cam);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            Camera.Size size = videoSize(cam);
            if (size != null) {
                mediaRecorder.setVideoSize(size.width, size.height);
            }
            mediaRecorder.setVideoEncodingBitRate(1024 * 1024);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOrientationHint(90);
            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            mediaRecorder.setOutputFile(mRecordFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            releaseRecorder();
            return;
        }
        handler.postDelayed(tick, TICK);
    }

    /** The supported video (or preview) size whose width is nearest to VIDEO_WIDTH. */
    private static Camera.Size videoSize(Camera cam) {
        try {
            Camera.Parameters parameters = cam.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
            if (sizes == null || sizes.isEmpty()) {
                sizes = parameters.getSupportedPreviewSizes();
            }
            Camera.Size best = null;
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    if (best == null || Math.abs(size.width - VIDEO_WIDTH) < Math.abs(best.width - VIDEO_WIDTH)) {
                        best = size;
                    }
                }
            }
            return best;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Ends the current take (a take too short to keep); the camera stays open for the next. */
    public void shortStop() {
        stopRecord();
        timeCount = 0;
        progressBar1.setProgress(0);
        progressBar2.setProgress(0);
    }

    /** Ends the take and releases the camera; safe to call more than once. */
    public void stop() {
        stopRecord();
        freeCamera();
    }

    private void stopRecord() {
        endTake();
        restoreVolume();
    }

    private void endTake() {
        handler.removeCallbacks(tick);
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stopped right after the start: nothing usable was written
            }
            releaseRecorder();
        }
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
            Camera cam = camera;
            if (cam != null) {
                try {
                    cam.lock();
                } catch (RuntimeException e) {
                    // not unlocked
                }
            }
        }
    }

    private synchronized void freeCamera() {
        Camera cam = camera;
        camera = null;
        if (cam != null) {
            try {
                cam.stopPreview();
            } catch (RuntimeException e) {
                // no preview running
            }
            cam.release();
        }
    }

    public File getmRecordFile() {
        return mRecordFile;
    }

    /** Length of the current or last take, in tenths of a second. */
    public int getTimeCount() {
        return timeCount;
    }

    public void hideProgressBar() {
        progressBar1.setVisibility(View.INVISIBLE);
        progressBar2.setVisibility(View.INVISIBLE);
        progressBar1.setProgress(0);
        progressBar2.setProgress(0);
    }

    public void setProgressBarRecord() {
        progressBar1.setVisibility(View.VISIBLE);
        progressBar2.setVisibility(View.INVISIBLE);
    }

    public void setProgressBarCancel() {
        progressBar1.setVisibility(View.INVISIBLE);
        progressBar2.setVisibility(View.VISIBLE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stop();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}

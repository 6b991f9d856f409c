/*
 * Reads a QR code from the camera, a picked picture or a typed link, and hands its text on at most
 * once. Camera frames run in a loop: startPreview posts focus and nextFrame, nextFrame asks for
 * one preview frame, and onPreviewFrame decodes it on a new thread and then posts either
 * returnResult or another nextFrame after FRAME_DELAY. Pictures and typed links come back through
 * onActivityResult and reach the same returnResult, whose finished flag ends the frame loop and
 * ignores any later result. The preview starts only once onResume has opened the camera and
 * surfaceCreated has set hasSurface, so whichever of the two comes second starts it; onPause
 * removes the posted runnables and releases the camera.
 */
package com.zaldevel.ewm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zaldevel.baseclass.BaseConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR code scanner. It decodes camera preview frames, a picture picked from the gallery (ivImage)
 * or takes a typed link (ivEwm, EwmurlActivity); ivSgd switches the torch. The text goes back to
 * the caller as the extra "context" with RESULT_OK; without a caller (Forum_EWM) a member's code
 * opens his profile.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /** Pause between two decoded frames, in ms. */
    private static final long FRAME_DELAY = 200;
    /**
     * Pause between two autofocus requests, in ms; the focus runnable reposts itself with it until
     * onPause removes it or the camera is gone.
     */
    private static final long FOCUS_DELAY = 2000;
    /** Longest side of a picked picture when it is decoded. */
    private static final int MAX_PICTURE_SIDE = 1024;
    /** The start of a member's QR code (MyUserEWMActivity); his SysID follows. */
    private static final String MEMBER_LINK = "http://share.example/app?af";

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startPreview needs it together with
     * an open camera.
     */
    private boolean hasSurface;
    /**
     * Set by the first returnResult; after that, frames are neither requested nor decoded and
     * further results are dropped.
     */
    private boolean finished;
    /**
     * Changes only when setTorch's parameters were accepted, and is reset in onPause because the
     * camera it was set on is released.
     */
    private boolean torchOn;
    /**
     * Built with the activity on the UI thread, so every posted runnable, including the decode
     * thread's answer, runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Asks for a single frame; the next request is posted only after this frame fails to decode,
     * so at most one decode runs at a time.
     */
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (camera != null && !finished) {
                camera.setOneShotPreviewCallback(CaptureActivity.this);
            }
        }
    };

    private final Runnable focus = new Runnable() {
        @Override
        public void run() {
            if (camera == null) {
                return;
            }
            try {
                camera.autoFocus(null);
            } catch (RuntimeException e) {
                // fixed-focus camera
            }
            handler.postDelayed(this, FOCUS_DELAY);
        }
    };

    /** Opens the scanner; the caller gets the text in onActivityResult under request 999103. */
    public static void OpenResultEWM(Activity caller, String title) {
        Intent intent = new Intent(caller, CaptureActivity.class);
        intent.putExtra("title", title);
        caller.startActivityForResult(intent, BaseConstants.Activity_Result_EwmValue);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            ((TextView) findViewById(R.id.layoutTitle)).setText(title);
        }
        surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        surfaceHolder.addCallback(this);
        findViewById(R.id.ivEwm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CaptureActivity.this, EwmurlActivity.class),
                        BaseConstants.Activity_Result_EwmUrl);
            }
        });
        findViewById(R.id.ivImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, BaseConstants.Activity_Result_EwmPhoto);
            }
        });
        // The button is marked from torchOn after the call, so it shows the real torch state even
        // when setTorch failed.
        findViewById(R.id.ivSgd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTorch(!torchOn);
                v.setSelected(torchOn);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open returns null when there is no back camera and throws when the camera
            // can't be opened; both cases leave only the gallery and the typed link.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, "无法打开摄像头，可从相册选取二维码图片。", Toast.LENGTH_SHORT).show();
            return;
        }
        // Turns only what is shown; the frame bytes given to onPreviewFrame keep the sensor's
        // orientation.
        camera.setDisplayOrientation(90);
        startPreview();
    }

    @Override
    protected void onPause() {
        // Removed before the release so neither runnable reaches a released camera; a decode
        // thread still running may post nextFrame later, and it then finds camera null and does
        // nothing.
        handler.removeCallbacks(nextFrame);
        handler.removeCallbacks(focus);
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        torchOn = false;
        super.onPause();
    }

    private void startPreview() {
        // Reached from both onResume and surfaceCreated and does nothing until both have happened.
        if (camera == null || !hasSurface) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            // Without a preview display the preview and the frame loop are never started.
            return;
        }
        camera.startPreview();
        handler.post(focus);
        handler.post(nextFrame);
    }

    private void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            torchOn = on;
        } catch (RuntimeException e) {
            Toast.makeText(this, "闪光灯不可用。", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated surfaceCreated from starting a second frame and focus loop.
        if (!hasSurface) {
            hasSurface = true;
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /** A preview frame (NV21) is decoded off the UI thread; on no code the next frame is asked for. */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // A frame that arrives after a result was returned is ignored.
        if (finished || data == null || cam == null) {
            return;
        }
        // The preview size is read here, before the thread starts, while the camera is known to be
        // open.
        Camera.Size size = cam.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        new Thread() {
            @Override
            public void run() {
                String text = null;
                // An NV21 frame starts with width*height luminance bytes, the only part
                // PlanarYUVLuminanceSource reads; for 640x480 that is 307200 of the 460800 bytes.
                if (data.length >= width * height) {
                    text = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
                }
                final String result = text;
                // The answer goes back to the UI thread, where finished and camera are read and
                // changed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            returnResult(result);
                        } else {
                            handler.postDelayed(nextFrame, FRAME_DELAY);
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BaseConstants.Activity_Result_EwmUrl
                && resultCode == BaseConstants.Activity_Result_EwmUrl && data != null) {
            // EwmurlActivity answers with its own result code and the link as "chooseValue".
            returnResult(data.getStringExtra("chooseValue"));
        } else if (requestCode == BaseConstants.Activity_Result_EwmPhoto
                && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String text = decodePicture(data.getData());
            if (text != null) {
                returnResult(text);
            } else {
                Toast.makeText(this, "图片中没有识别到二维码。", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void returnResult(String text) {
        if (finished) {
            return;
        }
        finished = true;
        if (getCallingActivity() == null) {
            // Opened by the main app (Forum_EWM), not for a result: a member's code opens his
            // profile, as AddFriendActivity does with the code it gets back.
            if (text.indexOf(MEMBER_LINK) > -1) {
                // Every occurrence of MEMBER_LINK is cut from the text, so the prefix followed by
                // "123" gives the FriendID "123".
                startActivity(new Intent("Forum_ShowFriend").putExtra("FriendID", text.replace(MEMBER_LINK, "")));
            } else {
                Toast.makeText(this, "扫描的二维码没有好友信息！", Toast.LENGTH_SHORT).show();
            }
            finish();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("context", text);
        setResult(RESULT_OK, intent);
        finish();
    }

    /** Decodes the QR code of a picture; null if there is none or the picture can't be read. */
    private String decodePicture(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the picture's size, without allocating pixels.
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size until the longest side fits; a 3000x2000 picture gives 3000,
            // 1500, then 750 at inSampleSize 4, so it decodes at about 750x500.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_PICTURE_SIDE) {
                options.inSampleSize *= 2;
            }
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // The ARGB pixels are already copied into the array, so the bitmap's memory is given
            // back before decoding.
            bitmap.recycle();
            LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            String text = decode(source);
            // HybridBinarizer is tried first; the same source is tried again with
            // GlobalHistogramBinarizer only when that finds nothing.
            if (text == null) {
                text = decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
            }
            return text;
        } catch (Exception e) {
            // Any exception, such as a stream that can't be opened, gives null and so the "no QR
            // code" toast.
            return null;
        }
    }

    private static String decode(LuminanceSource source) {
        // Camera frames use this path with HybridBinarizer only.
        return decode(new BinaryBitmap(new HybridBinarizer(source)));
    }

    private static String decode(BinaryBitmap bitmap) {
        // CHARACTER_SET sets how byte-mode text is read when the code declares no encoding;
        // TRY_HARDER spends more time searching each image.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new QRCodeReader().decode(bitmap, hints).getText();
        } catch (ReaderException e) {
            // ReaderException covers no code found as well as codes that fail their checksum or
            // format, and each of them gives null.
            return null;
        }
    }
}

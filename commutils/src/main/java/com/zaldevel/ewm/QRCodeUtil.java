package com.zaldevel.ewm;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Makes QR code images (both apps).
 */
public class QRCodeUtil {
    /** Share of the code's width that the centre logo takes. */
    private static final int LOGO_PART = 5;

    /**
     * Encodes content as a w x h QR code, draws logo (may be null) in its centre and saves it to
     * savePath: JPEG if the name ends in .jpg or .jpeg, PNG otherwise. Returns whether the file was
     * written.
     */
    public static boolean createQRImage(String content, int w, int h, Bitmap logo, String savePath) {
        if (content == null || content.length() == 0 || w <= 0 || h <= 0 || savePath == null) {
            return false;
        }
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // The highest correction level leaves the code readable under the logo.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, w, h, hints);
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            if (logo != null && logo.getWidth() > 0 && logo.getHeight() > 0) {
                float scale = Math.min((float) w / LOGO_PART / logo.getWidth(), (float) h / LOGO_PART / logo.getHeight());
                Canvas canvas = new Canvas(bitmap);
                canvas.scale(scale, scale, w / 2f, h / 2f);
                canvas.drawBitmap(logo, (w - logo.getWidth()) / 2f, (h - logo.getHeight()) / 2f, null);
            }
            File file = new File(savePath);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            String name = savePath.toLowerCase();
            Bitmap.CompressFormat format = name.endsWith(".jpg") || name.endsWith(".jpeg")
                    ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
            FileOutputStream out = new FileOutputStream(file);
            try {
                return bitmap.compress(format, 100, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            return false;
        }
    }
}

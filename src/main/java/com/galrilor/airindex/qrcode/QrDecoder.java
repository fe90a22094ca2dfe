/*
 * Wraps ZXing to draw text as a black-and-white QR bitmap and to decode codes from a bitmap or
 * from a camera preview frame. Both decode paths share one MultiFormatReader and reset it after
 * every attempt. Empty content, encoding errors, a missing frame rectangle and failed decodes all
 * return null rather than throwing.
 */
package com.galrilor.airindex.qrcode;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

public class QrDecoder {
    /**
     * Shared by both decode methods and reset after each call, so decodes must not overlap.
     */
    private final MultiFormatReader reader;

    public QrDecoder() {
        reader = new MultiFormatReader();
    }

    /**
     * Crops the preview's luminance plane to frameRect, given in preview pixel coordinates,
     * without mirroring. A null rectangle yields null, and decodeFrame then returns null.
     */
    private PlanarYUVLuminanceSource createLuminanceSource(byte[] data, int prevWidth, int prevHeight, Rect frameRect) {
        if (frameRect == null) return null;

        return new PlanarYUVLuminanceSource(data, prevWidth, prevHeight,
                frameRect.left, frameRect.top, frameRect.width(), frameRect.height(), false);
    }

    /**
     * QRCodeWriter scales the code to the requested size, and each set module pixel becomes opaque
     * black and every other pixel opaque white. For example, 600 by 600 fills 360000 ints. Null or
     * empty content returns null before encoding.
     */
    public Bitmap encodeQrCode(int width, int height, String content) {
        try {
            if (TextUtils.isEmpty(content)) return null;

            Map<EncodeHintType, String> hints = new HashMap<>();
            // default is ISO-8859-1
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

            QRCodeWriter codeWriter = new QRCodeWriter();
            BitMatrix matrix = codeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            int[] pixels = new int[width * height];

            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    boolean bitResult = matrix.get(x, y);
                    if (bitResult) {
                        // A pixel at (x, y) sits at index y * width + x, so (2, 1) in a 600 px
                        // wide image is index 602.
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the bitmap's pixels into an int array for RGB luminance. With inverse set,
     * light-on-dark codes are read by flipping luminance first. Any decode exception is printed
     * and gives null.
     */
    public Result decodeBitmap(Bitmap bitmap, boolean inverse) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        IntBuffer buffer = IntBuffer.allocate(width * height);
        bitmap.copyPixelsToBuffer(buffer);
        LuminanceSource source = new RGBLuminanceSource(width, height, buffer.array());

        if (inverse) source = source.invert();

        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            return reader.decodeWithState(binaryBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reader.reset();
        }

        return null;
    }

    /**
     * The same decode path as decodeBitmap, but on raw preview bytes cropped to frameRect, so only
     * the framed area is searched.
     */
    public Result decodeFrame(byte[] data, int prevWidth, int prevHeight, Rect frameRect, boolean inverse) {
        LuminanceSource source = createLuminanceSource(data, prevWidth, prevHeight, frameRect);
        if (source != null) {
            if (inverse) source = source.invert();

            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                return reader.decodeWithState(binaryBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                reader.reset();
            }
        }

        return null;
    }
}

/*
 * Stand-in for Mobile Vision's BarcodeDetector (play-services-vision cannot be used beside the
 * support library here). It reads QR codes only, handing each frame's grey values to zxing. Only
 * the members this app uses.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {
    private final int formats;
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * The same text keeps the id it was first given, so trackers follow it from frame to frame.
     */
    private final Map<String, Integer> idsByValue = new HashMap<>();

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    public synchronized SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        // 0 stands for every format, as in Mobile Vision
        if (formats != 0 && (formats & Barcode.QR_CODE) == 0) {
            return found;
        }
        Frame.Metadata meta = frame.getMetadata();
        int width = meta.getWidth();
        int height = meta.getHeight();
        ByteBuffer data = frame.getGrayscaleImageData();
        byte[] grey = new byte[width * height];
        data.rewind();
        data.get(grey);

        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(grey, width, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            // No readable QR code in this frame
            return found;
        } finally {
            reader.reset();
        }

        // zxing gives the finder pattern centres: bottom left, top left, top right. The fourth
        // corner completes the parallelogram.
        ResultPoint[] rp = result.getResultPoints();
        Point bottomLeft = upright(rp[0], meta);
        Point topLeft = upright(rp[1], meta);
        Point topRight = upright(rp[2], meta);
        Point bottomRight = new Point(topRight.x + bottomLeft.x - topLeft.x, topRight.y + bottomLeft.y - topLeft.y);

        String value = result.getText();
        Integer id = idsByValue.get(value);
        if (id == null) {
            id = idsByValue.size();
            idsByValue.put(value, id);
        }
        found.put(id, new Barcode(value, new Point[]{topLeft, topRight, bottomRight, bottomLeft}));
        return found;
    }

    /**
     * Turns a point of the frame as the camera delivered it into the upright frame's coordinates.
     */
    private static Point upright(ResultPoint p, Frame.Metadata meta) {
        int x = (int) p.getX();
        int y = (int) p.getY();
        switch (meta.getRotation()) {
            case Frame.ROTATION_90:
                return new Point(meta.getHeight() - y, x);
            case Frame.ROTATION_180:
                return new Point(meta.getWidth() - x, meta.getHeight() - y);
            case Frame.ROTATION_270:
                return new Point(y, meta.getWidth() - x);
            default:
                return new Point(x, y);
        }
    }

    public static class Builder {
        private int formats = 0;

        public Builder(Context context) {
            // zxing runs in this process and needs no context; the parameter keeps Mobile
            // Vision's form.
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}

/*
 * Stand-in for Mobile Vision's Barcode (play-services-vision cannot be used beside the support
 * library here): one code found in a frame, its text and where it lies in the upright frame. Only
 * the members this app uses.
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

public class Barcode {
    public static final int QR_CODE = 256;

    /**
     * The code's text exactly as encoded.
     */
    public String rawValue;

    /**
     * Four corners clockwise from the top left, in upright frame coordinates.
     */
    public Point[] cornerPoints;

    Barcode(String rawValue, Point[] cornerPoints) {
        this.rawValue = rawValue;
        this.cornerPoints = cornerPoints;
    }

    /**
     * The smallest rectangle holding all corner points.
     */
    public Rect getBoundingBox() {
        Rect box = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        for (Point p : cornerPoints) {
            box.left = Math.min(box.left, p.x);
            box.top = Math.min(box.top, p.y);
            box.right = Math.max(box.right, p.x);
            box.bottom = Math.max(box.bottom, p.y);
        }
        return box;
    }
}

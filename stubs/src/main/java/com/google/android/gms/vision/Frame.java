/*
 * Stand-in for Mobile Vision's Frame (play-services-vision cannot be used beside the support
 * library here): one camera image, its grey values first (NV21/YV12 layout), and its size and
 * rotation. Only the members this app uses.
 */
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final Metadata metadata = new Metadata();
    private ByteBuffer imageData;

    private Frame() {
    }

    /**
     * The frame's grey values, one byte per pixel, row after row.
     */
    public ByteBuffer getGrayscaleImageData() {
        return imageData;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static class Metadata {
        private int width;
        private int height;
        private int rotation;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * One of the ROTATION_ constants: how far the image must be turned clockwise to stand
         * upright.
         */
        public int getRotation() {
            return rotation;
        }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        /**
         * Only formats whose first width * height bytes are the grey values (NV16, NV21, YV12)
         * are accepted.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (format != android.graphics.ImageFormat.NV16
                    && format != android.graphics.ImageFormat.NV21
                    && format != android.graphics.ImageFormat.YV12) {
                throw new IllegalArgumentException("Unsupported image format: " + format);
            }
            if (data.capacity() < width * height) {
                throw new IllegalArgumentException("Image data is smaller than " + width + "x" + height);
            }
            frame.imageData = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            return this;
        }

        public Builder setRotation(int rotation) {
            frame.metadata.rotation = rotation;
            return this;
        }

        public Frame build() {
            if (frame.imageData == null) {
                throw new IllegalStateException("Missing image data");
            }
            return frame;
        }
    }
}

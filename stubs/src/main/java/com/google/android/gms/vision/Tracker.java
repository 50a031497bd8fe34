/*
 * Stand-in for Mobile Vision's Tracker (play-services-vision cannot be used beside the support
 * library here): follows one detected item over frames. Only the members this app uses.
 */
package com.google.android.gms.vision;

public abstract class Tracker<T> {
    /**
     * The item is seen for the first time, under the given id.
     */
    public abstract void onNewItem(int id, T item);

    /**
     * The item is seen again in a frame.
     */
    public abstract void onUpdate(Detector.Detections<T> detections, T item);

    /**
     * The item was not found in the latest frame; it may come back.
     */
    public abstract void onMissing(Detector.Detections<T> detections);

    /**
     * The item is gone for good; the tracker receives nothing more.
     */
    public abstract void onDone();
}

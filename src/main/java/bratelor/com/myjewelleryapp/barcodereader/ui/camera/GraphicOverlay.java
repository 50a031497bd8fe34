package bratelor.com.myjewelleryapp.barcodereader.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A view laid over the camera preview that draws a set of graphics, one per detected item. Items
 * are given in the coordinates of the upright camera frame; setFrameSize tells the overlay that
 * frame's size, so each graphic can scale its coordinates to the view.
 * Graphics are added and removed from the detector's thread, so the set is guarded by a lock.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object lock = new Object();
    private final Set<T> graphics = new HashSet<>();
    private int frameWidth;
    private int frameHeight;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Size of the upright frame the graphics' coordinates refer to.
     */
    public void setFrameSize(int width, int height) {
        synchronized (lock) {
            frameWidth = width;
            frameHeight = height;
        }
        postInvalidate();
    }

    /**
     * Adding a graphic that is already shown changes nothing.
     */
    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }

    /**
     * One item's drawing on the overlay.
     */
    public static abstract class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /**
         * Draws the item; use scaleX and scaleY to turn frame coordinates into view coordinates.
         */
        public abstract void draw(Canvas canvas);

        /**
         * A frame x coordinate in view pixels. Until the frame size is known, coordinates are
         * taken as they are.
         */
        public float scaleX(float x) {
            return overlay.frameWidth > 0 ? x * overlay.getWidth() / overlay.frameWidth : x;
        }

        public float scaleY(float y) {
            return overlay.frameHeight > 0 ? y * overlay.getHeight() / overlay.frameHeight : y;
        }

        public Context getContext() {
            return overlay.getContext();
        }

        /**
         * Asks the overlay to redraw, from any thread.
         */
        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }
}

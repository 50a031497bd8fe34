package bratelor.com.myjewelleryapp.barcodereader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.vision.barcode.Barcode;

import bratelor.com.myjewelleryapp.R;
import bratelor.com.myjewelleryapp.barcodereader.ui.camera.GraphicOverlay;

/**
 * Draws the box of one detected barcode on the overlay. The tracker's id picks the box colour, so
 * two codes seen at once are told apart.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private static final int[] COLOUR_IDS = {R.color.qr_box_first, R.color.qr_box_second};

    private final Paint boxPaint = new Paint();
    private volatile Barcode barcode;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(getContext().getResources().getDimension(R.dimen.qr_outline_width));
    }

    public void setId(int id) {
        boxPaint.setColor(ContextCompat.getColor(getContext(), COLOUR_IDS[id % COLOUR_IDS.length]));
    }

    /**
     * Takes the barcode's latest position and redraws.
     */
    public void updateItem(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Barcode current = barcode;
        if (current == null) {
            return;
        }
        Rect box = current.getBoundingBox();
        canvas.drawRect(new RectF(scaleX(box.left), scaleY(box.top), scaleX(box.right), scaleY(box.bottom)), boxPaint);
    }
}

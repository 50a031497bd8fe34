package bratelor.com.myjewelleryapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import bratelor.com.myjewelleryapp.R;

/**
 * Laid over the scanner's preview; outlines the QR code the scanner found, in one colour for a
 * card's code and in another for any other code.
 */
public class ScannerIndicationView extends View {
    private final Paint outlinePaint = new Paint();
    private RectF outline;

    public ScannerIndicationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(getResources().getDimension(R.dimen.qr_outline_width));
    }

    /**
     * @param points       the code's points as zxing found them (the finder pattern centres), in
     *                     this view's coordinates
     * @param isCustomerID true when the code is a card's code
     */
    public void setPointsRect(ResultPoint[] points, boolean isCustomerID) {
        RectF box = new RectF(points[0].getX(), points[0].getY(), points[0].getX(), points[0].getY());
        for (ResultPoint point : points) {
            box.left = Math.min(box.left, point.getX());
            box.top = Math.min(box.top, point.getY());
            box.right = Math.max(box.right, point.getX());
            box.bottom = Math.max(box.bottom, point.getY());
        }
        // The finder pattern centres lie inside the code; a fifth of the box on each side reaches
        // about its edge.
        box.inset(-box.width() / 5f, -box.height() / 5f);
        outline = box;
        outlinePaint.setColor(ContextCompat.getColor(getContext(),
                isCustomerID ? R.color.qr_code_card : R.color.qr_code_other));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (outline != null) {
            canvas.drawRect(outline, outlinePaint);
        }
    }
}

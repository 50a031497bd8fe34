package bratelor.com.myjewelleryapp.barcodereader;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import bratelor.com.myjewelleryapp.barcodereader.ui.camera.GraphicOverlay;

/**
 * Makes a tracker for each barcode the detector finds, drawing it on the overlay and telling the
 * listener about it.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private OnBarcodeDetectListener barcodeListener;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay,
                                 OnBarcodeDetectListener barcodeListener) {
        mGraphicOverlay = barcodeGraphicOverlay;
        this.barcodeListener = barcodeListener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay);
        return new BarcodeGraphicTracker(mGraphicOverlay, graphic, barcodeListener);
    }

    /**
     * Called from the detector's thread.
     */
    public interface OnBarcodeDetectListener {
        void onBarcodeUpdate(Barcode barcode);

        void onBarcodeMissing();
    }
}

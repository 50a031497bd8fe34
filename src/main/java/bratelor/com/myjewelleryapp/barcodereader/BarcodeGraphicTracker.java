package bratelor.com.myjewelleryapp.barcodereader;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import bratelor.com.myjewelleryapp.barcodereader.ui.camera.GraphicOverlay;

/**
 * Generic tracker which is used for tracking or reading a barcode (and can really be used for
 * any type of item).  This is used to receive newly detected items, add a graphical representation
 * to an overlay, update the graphics as the item changes, and remove the graphics when the item
 * goes away.
 */
class BarcodeGraphicTracker extends Tracker<Barcode> {
    private GraphicOverlay<BarcodeGraphic> mOverlay;
    private BarcodeGraphic mGraphic;
    BarcodeTrackerFactory.OnBarcodeDetectListener barcodeListener;


    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay,
                          BarcodeGraphic graphic,
                          BarcodeTrackerFactory.OnBarcodeDetectListener barcodeListener) {
        mOverlay = overlay;
        mGraphic = graphic;
        this.barcodeListener = barcodeListener;
    }

    /**
     * Start tracking the detected item instance within the item overlay.
     */
    @Override
    public void onNewItem(int id, Barcode item) {
        // The graphic only receives the id here. It is not put on the overlay until the first
        // onUpdate.
        mGraphic.setId(id);
        // The listener is optional, so every callback checks it for null.
        if (barcodeListener != null) {
            barcodeListener.onBarcodeUpdate(item);
        }
    }

    /**
     * Update the position/characteristics of the item within the overlay.
     */
    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        // Added on every update, so a graphic removed by onMissing reappears once the barcode is
        // seen again.
        mOverlay.add(mGraphic);
        mGraphic.updateItem(item);
        if(barcodeListener!=null)
        {
            barcodeListener.onBarcodeUpdate(item);
        }
    }

    /**
     * Hide the graphic when the corresponding object was not detected.  This can happen for
     * intermediate frames temporarily, for example if the object was momentarily blocked from
     * view.
     */
    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        // onDone reports missing as well, so a listener can receive onBarcodeMissing more than
        // once for the same barcode.
        if (barcodeListener != null) {
            barcodeListener.onBarcodeMissing();
        }
        mOverlay.remove(mGraphic);
    }

    /**
     * Called when the item is assumed to be gone for good. Remove the graphic annotation from
     * the overlay.
     */
    @Override
    public void onDone() {
        if (barcodeListener != null) {
            barcodeListener.onBarcodeMissing();
        }
        mOverlay.remove(mGraphic);
    }
}

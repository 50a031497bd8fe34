package bratelor.com.myjewelleryapp.data;

/**
 * Receives the asset ID of the product review that was deleted.
 */
public interface OnProductReviewDeletedListener {
    void onProductReviewDeleted(int assetID);
}

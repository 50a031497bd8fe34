package bratelor.com.myjewelleryapp.data;

/**
 * Receives the itemID of the item whose product review was deleted.
 */
public interface OnProductReviewDeletedListener {
    void onProductReviewDeleted(int itemID);
}

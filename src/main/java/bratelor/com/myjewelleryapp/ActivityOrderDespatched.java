/*
 * Loads the full item list from the web API on a background task, keeps only the items whose
 * ORDER_ID equals the order ID passed in the starting intent, and shows them as cards in a
 * TouchyListView inside a ViewFlipper. Tapping a card expands it to the list's height and turns
 * list touch interception on. Back collapses an expanded card and turns interception off, and only
 * leaves the screen when no card is expanded. selectedItem and selectedItemPosition are shared by
 * the click, scale-complete and back handlers, and the task must finish before any card can be
 * clicked.
 */
package bratelor.com.myjewelleryapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ViewFlipper;

import bratelor.com.myjewelleryapp.data.Item;
import bratelor.com.myjewelleryapp.data.OnProductReviewDeletedListener;
import bratelor.com.myjewelleryapp.data.WebAPI;
import bratelor.com.myjewelleryapp.data.adapters.MainListViewArrayAdapter;
import bratelor.com.myjewelleryapp.firebase.Analytics;
import bratelor.com.myjewelleryapp.view.ListViewItem;
import bratelor.com.myjewelleryapp.view.TouchyListView;

import java.util.ArrayList;
import java.util.List;

public class ActivityOrderDespatched extends AppCompatActivity implements
        MainListViewArrayAdapter.OnCardItemClickListener, ListViewItem.OnCardScaleCompleteListener{

    static final String TAG = "ActDespatached";

    /**
     * Set in onCreate before FetchItemsTask starts, because onPostExecute filters items against
     * it.
     */
    int orderID; // pass this in from the original intent

    ViewFlipper rootVF;
    TouchyListView newItemsLV;
    /**
     * Replaced with a fresh list in onPostExecute; the adapter and the review-deleted listener
     * both work on that new list.
     */
    List<Item> newItems = new ArrayList<>();

    int selectedItemPosition = 0;
    /**
     * Stays null until the first card click, which is why onBackPressed checks it before asking
     * whether it is expanded.
     */
    ListViewItem selectedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_despatched);

        rootVF = (ViewFlipper) findViewById(R.id.despatched_vf_viewflipper);
        newItemsLV = (TouchyListView) findViewById(R.id.despatched_lv_newitems);

        Intent i = this.getIntent();
        if (i != null) {
            orderID = Integer.parseInt(i.getStringExtra("orderID"));
            Log.e(TAG,"orderID = "+orderID);
            // The fetch only starts when an intent is present, so without one the flipper never
            // switches to the list child.
            new FetchItemsTask().execute();
        }

    }

    @Override
    public void onBackPressed() {
        if (selectedItem != null && selectedItem.getIsExpanded() ) {
            selectedItem.collapse();
            // Undoes the interception turned on when the card was expanded in onCardItemClick.
            newItemsLV.setShouldInterceptTouchEvent(false);
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onCardItemClick(int position, boolean localClick) {
        Log.e(TAG,"onCardItemClick: "+position);
        selectedItemPosition = position;

        // The child lookup below subtracts the first visible position, e.g. position 7 with first
        // visible position 5 reads child index 2.
        newItemsLV.smoothScrollToPositionFromTop(selectedItemPosition,0);

        // find the clicked item's view among the visible children
        selectedItem = (ListViewItem) newItemsLV.getChildAt(selectedItemPosition-newItemsLV.getFirstVisiblePosition());

        // Registering here makes onCardScaleComplete re-scroll this card once its animation ends.
        selectedItem.setOnScaleCompleteListener(this);

        // A click during an animation does not start another expand; it only writes a log line.
        if (!selectedItem.getIsAnimating()) {
            Analytics.logNumberOfTimesCardClicked(this);
            selectedItem.expand(newItemsLV.getHeight(), 0, false);
            newItemsLV.setShouldInterceptTouchEvent(true);
        }
        else {
            Log.e("MAIN", "null item: " + !selectedItem.getIsAnimating());
        }
    }

    @Override
    public void onCardScaleComplete(boolean isNowExpanded) {
        // scroll so the top of the item is at the top
        newItemsLV.smoothScrollToPositionFromTop(selectedItemPosition,0);
    }

    private class FetchItemsTask extends AsyncTask<Void,Void,List<Item>> {
        @Override
        protected List<Item> doInBackground(Void... params) {
            // Runs off the UI thread; the activity is passed in as the Context.
            return WebAPI.API_getFullItemsList(ActivityOrderDespatched.this);
        }
        @Override
        protected void onPostExecute(List<Item> fullItemList) {
            // A new list is built on each run, so only items from the latest fetch that belong to
            // this order are shown.
            newItems = new ArrayList<>();
            for (Item item : fullItemList) {
                if (orderID == item.ORDER_ID)
                    newItems.add(item);
            }

            // clear the review from matching items when it is deleted
            OnProductReviewDeletedListener onProductReviewDeletedListener = new OnProductReviewDeletedListener() {
                @Override
                public void onProductReviewDeleted(int assetID) {
                    for (Item item : newItems) {
                        if (item.VV_REVIEW != null && item.VV_REVIEW.getAssetID() == assetID)
                            item.VV_REVIEW = null;
                    }
                }
            };

            MainListViewArrayAdapter listAdapter = new MainListViewArrayAdapter(ActivityOrderDespatched.this,
                    R.layout.lvitem_card, newItems, ActivityOrderDespatched.this, onProductReviewDeletedListener);

            newItemsLV.setAdapter(listAdapter);

            Log.e(TAG, "newItems count = "+newItems.size());

            // Child 1 is shown only after the adapter is set, so the list is populated when it
            // appears.
            rootVF.setDisplayedChild(1);
        }
    }
}

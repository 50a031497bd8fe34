/*
 * Shows the viewer's voice reviews in a list, with sort, filter, delete and terms actions that the
 * list adapter calls back into through the delegate methods. On Lollipop and later, each resume
 * fetches the reviews in the background and then builds a fresh adapter over them; on older
 * versions only the terms link is wired. allReviews holds every fetched review, while
 * filteredReviews is either that same list or a subset copied from it. Sorting reorders both lists
 * and filtering rebuilds the subset from allReviews. A delete updates the lists at once and sends
 * a local broadcast only when the server returns 0.
 */
package bratelor.com.myjewelleryapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import bratelor.com.myjewelleryapp.data.Customer;
import bratelor.com.myjewelleryapp.data.VVReview;
import bratelor.com.myjewelleryapp.data.WebAPI;
import bratelor.com.myjewelleryapp.data.adapters.VVReviewsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityVVHome extends AppCompatActivity implements VVReviewsAdapter.VVHomeDelegate{

    static final String TAG = "VVHome";
    Button leaveReviewBTN;

    ListView reviewsLV;
    VVReviewsAdapter reviewsAdapter;
    /**
     * Null until the first FetchReviewsTask finishes, so the sort, filter and delete callbacks
     * rely on a fetch having completed.
     */
    List<VVReview> allReviews;
    /**
     * Refers to the same list object as allReviews when the filter is "All" (index 0); otherwise
     * it is a new list built in onFilterClicked.
     */
    List<VVReview> filteredReviews;

    // sort & filter tracking
    // 0 = date (new)
    // 1 = date (old)
    int sortByIndex = 0;
    /**
     * Indexes the array from getFilterableTopics, where 0 is always "All"; each completed fetch
     * resets it to 0.
     */
    int filterIndex = 0;

    /**
     * Local broadcast action sent after the server confirms a delete, carrying the deleted asset
     * ID under IK_ASSET_ID.
     */
    public static final String BRK_DELETE = "bratelor.com.myjewelleryapp.ActivityVVHome.BRK_DELETE";
    public static final String IK_ASSET_ID = "bratelor.com.myjewelleryapp.ActivityVVHome.IK_ASSET_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vvhome);

        leaveReviewBTN = (Button) findViewById(R.id.vvhome_btn_leavereview);
        leaveReviewBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepted terms lead straight to topic selection; otherwise the terms screen
                // opens with the continue flag set to true.
                if (Customer.getInstance().getIsVVTermsAccepted()) {
                    Intent intent = new Intent(ActivityVVHome.this, ActivityVVTopics.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ActivityVVHome.this, ActivityVVTermsAndConditions.class);
                    intent.putExtra(ActivityVVTermsAndConditions.IK_CONTINUE_TO_RECORDING, true);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // retrieve viewer's voice reviews
            reviewsLV = (ListView) findViewById(R.id.vvhome_lv_reviews);

            LayoutInflater li = LayoutInflater.from(this);
            // onResume runs on every return to this screen, so the count check keeps the footer
            // from being added more than once.
            if (reviewsLV.getFooterViewsCount() == 0)
                reviewsLV.addFooterView(li.inflate(R.layout.cell_footer_vvhome, null, false));

            // Starts a new fetch on every resume, which replaces both lists and the adapter when
            // it completes.
            new FetchReviewsTask().execute();
        } else {
            // On these versions no list is loaded; only the terms link gets a click handler.
            findViewById(R.id.vvhome_tv_viewterms).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTermsAndConditionsClicked();
                }
            });
        }
    }


    /***** VVReviewsAdapter Methods *****/

    /**
     * Called when 'Terms and Conditions' is clicked
     */
    public void onTermsAndConditionsClicked() {
        // show T&C
        Log.e(TAG, "onTerms Clicked");
        Intent normalTerms = new Intent(ActivityVVHome.this, ActivityVVTermsAndConditions.class);
        // The same terms screen opened from the leave-review button gets true for this flag; here
        // it gets false.
        normalTerms.putExtra(ActivityVVTermsAndConditions.IK_CONTINUE_TO_RECORDING, false);
        startActivity(normalTerms);
    }


    /** VVReviewsAdapter Methods **/

    /**
     * Called when sort button clicked
     */
    public void onSortClicked() {
        final String[] sortArray = new String[]{
                "Date (Newest First)", "Date (Oldest First)"
        };

        AlertDialog.Builder sortDialog = new AlertDialog.Builder(this)
                .setTitle("Sort By").setSingleChoiceItems(sortArray, sortByIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sortByIndex = which;
                Log.e(TAG, "which = " + which);
                // Orders by asset ID: index 0 puts higher IDs first and index 1 puts lower IDs
                // first, so IDs 3, 7 and 5 become 7, 5, 3 or 3, 5, 7.
                Collections.sort(filteredReviews, new Comparator<VVReview>() {
                    @Override
                    public int compare(VVReview o1, VVReview o2) {
                        switch (sortByIndex) {
                            case 0: return (o1.getAssetID() > o2.getAssetID()) ? -1 : 1;
                            case 1: return (o2.getAssetID() > o1.getAssetID()) ? -1 : 1;
                        }
                        return 0;
                    }
                });
                // allReviews is sorted too, so a filter built from it later keeps the chosen
                // order; when the two fields share one list, that list is simply sorted twice.
                Collections.sort(allReviews, new Comparator<VVReview>() {
                    @Override
                    public int compare(VVReview o1, VVReview o2) {
                        switch (sortByIndex) {
                            case 0: return (o1.getAssetID() > o2.getAssetID()) ? -1 : 1;
                            case 1: return (o2.getAssetID() > o1.getAssetID()) ? -1 : 1;
                        }
                        return 0;
                    }
                });
                reviewsAdapter.setDisplayedReviews(filteredReviews);
                dialog.dismiss();
            }
        });
        sortDialog.show();
    }

    /**
     * Called when filter button clicked
     */
    public void onFilterClicked() {
        AlertDialog.Builder filterDialog = new AlertDialog.Builder(this)
                .setTitle("Filter By")
                .setSingleChoiceItems(getFilterableTopics(), filterIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e(TAG, "Filter selected: " + which);
                        filterIndex = which;
                        // if filter is all, show all reviews (no filtering)
                        if (filterIndex == 0) {
                            // Shares the list instead of copying it, so later sorts and removals
                            // on either field affect both.
                            filteredReviews = allReviews;
                        }
                        // filter displayed videos
                        else {
                            // Recomputes the same array the dialog was built from. With topics
                            // "All", "Fit" and "Size", which = 2 selects "Size", and reviews match
                            // regardless of letter case.
                            String filterString = getFilterableTopics()[which];
                            filteredReviews = new ArrayList<>();
                            for (VVReview review : allReviews) {
                                if (review.getTopic().equalsIgnoreCase(filterString))
                                    filteredReviews.add(review);
                            }
                        }
                        reviewsAdapter.setDisplayedReviews(filteredReviews);
                        dialog.dismiss();
                    }
                });
        filterDialog.show();
    }

    /**
     * Called when delete video clicked
     * @param review The VVReview to be deleted
     */
    public void onReviewDeleteClicked(final VVReview review) {
        Log.d(TAG, "assetID " + review.getAssetID() + " delete clicked");
        new AlertDialog.Builder(this)
                .setTitle("Are you sure?")
                .setMessage("Are you sure you want to delete the video \"" + review.getTitle() + "\"?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The server delete runs in the background while the review is removed
                        // from the screen and both lists right away.
                        new DeleteReviewTask(review.getAssetID()).execute();
                        // optimistic removal, before the delete result is known
                        reviewsAdapter.remove(review);
                        // When filteredReviews is the same list as allReviews, the next remove
                        // finds nothing left to remove.
                        allReviews.remove(review);
                        filteredReviews.remove(review);
                    }
                }).setNegativeButton("Cancel", null).show();
    }
    /**
     * @return A filterable list of topics. An item is added for each different topic in this.allReviews
     */
    private String[] getFilterableTopics() {
        ArrayList<String> filterableTopics =  new ArrayList<>();
        for (VVReview review : allReviews) {
            filterableTopics.add(review.getTopic());
        }
        // remove duplicates
        Set<String> hashSet = new HashSet<>(filterableTopics);
        filterableTopics = new ArrayList<>(hashSet);
        // sort filterableTopics alphabetically
        Collections.sort(filterableTopics, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) { return  o1.compareTo(o2); }
        });
        // list all topics as first element
        filterableTopics.add(0, "All");
        String[] topics = new String[filterableTopics.size()];
        return filterableTopics.toArray(topics);
    }


    /** ASYNCTASK CLASSES **/

    private class DeleteReviewTask extends AsyncTask<Void, Void, Integer> {
        int assetID;
        DeleteReviewTask(int assetID) {
            this.assetID = assetID;
        }

        @Override
        public Integer doInBackground(Void... params) {
            // Runs off the UI thread; onPostExecute treats a result of 0 as success and any other
            // code as an error that is only logged.
            return WebAPI.API_deleteViewersVoiceReview(assetID);
        }

        @Override
        public void onPostExecute(final Integer resultCode) {
            switch (resultCode) {
                case 0:
                    Log.e(TAG, "delete successful");
                    // The asset ID of the deleted review goes to local receivers; the list here
                    // was already updated when the delete was confirmed.
                    Intent intent = new Intent(BRK_DELETE);
                    intent.putExtra(IK_ASSET_ID, assetID);
                    LocalBroadcastManager.getInstance(ActivityVVHome.this).sendBroadcast(intent);
                    break;
                default: Log.e(TAG, "error deleting review: " + resultCode);
            }
        }
    }
    private class FetchReviewsTask extends AsyncTask<Void, Void, List<VVReview>> {

        @Override
        protected List<VVReview> doInBackground(Void... params) {
            // The network fetch runs on a background thread, and its result goes to onPostExecute
            // on the UI thread.
            return WebAPI.API_getAllViewersVoiceReviews(ActivityVVHome.this);
        }

        @Override
        protected void onPostExecute(final List<VVReview> reviewsList) {
            // Both fields start as one shared list and the filter resets to "All", but the last
            // chosen sortByIndex is reapplied, so the sort order survives a refetch.
            allReviews = reviewsList;
            filteredReviews = allReviews;
            filterIndex = 0;
            Collections.sort(filteredReviews, new Comparator<VVReview>() {
                @Override
                public int compare(VVReview o1, VVReview o2) {
                    switch (sortByIndex) {
                        case 0: return (o1.getAssetID() > o2.getAssetID()) ? -1 : 1;
                        case 1: return (o2.getAssetID() > o1.getAssetID()) ? -1 : 1;
                    }
                    return 0;
                }
            });
            Collections.sort(allReviews, new Comparator<VVReview>() {
                @Override
                public int compare(VVReview o1, VVReview o2) {
                    switch (sortByIndex) {
                        case 0: return (o1.getAssetID() > o2.getAssetID()) ? -1 : 1;
                        case 1: return (o2.getAssetID() > o1.getAssetID()) ? -1 : 1;
                    }
                    return 0;
                }
            });
            // A new adapter is created on each fetch with this activity as its delegate, which is
            // how the sort, filter, terms and delete callbacks reach this class.
            reviewsAdapter = new VVReviewsAdapter(ActivityVVHome.this,R.layout.cell_vvhomeheader, allReviews, ActivityVVHome.this);
            reviewsLV.setAdapter(reviewsAdapter);
        }
    }
}

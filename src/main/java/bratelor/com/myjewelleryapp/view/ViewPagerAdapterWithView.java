/*
 * Builds the pages of a swipeable card for one jewellery item: a title page with a product photo,
 * two table pages backed by list adapters, a video review page on API 21 and above, and a map page
 * when the item has a location. The pager asks getCount for the number of pages and
 * instantiateItem for each one, which picks a configure method by position. That method inflates a
 * layout, fills it from the shared item and starts any image downloads on the queue held by
 * MyImageLoader. Paging is off until setIsPagingEnabled(true), so at first only the title page is
 * offered. Deleting a review runs DeleteReviewTask in the background and reports back through the
 * listener given at construction.
 */
package bratelor.com.myjewelleryapp.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import bratelor.com.myjewelleryapp.ActivityMaps;
import bratelor.com.myjewelleryapp.ActivityMyJewellery;
import bratelor.com.myjewelleryapp.ActivityVVRecording;
import bratelor.com.myjewelleryapp.ActivityVVRecording2;
import bratelor.com.myjewelleryapp.ActivityVVRecordingTips;
import bratelor.com.myjewelleryapp.ActivityVVTermsAndConditions;
import bratelor.com.myjewelleryapp.R;
import bratelor.com.myjewelleryapp.data.Customer;
import bratelor.com.myjewelleryapp.data.Item;
import bratelor.com.myjewelleryapp.data.OnProductReviewDeletedListener;
import bratelor.com.myjewelleryapp.data.VVReview;
import bratelor.com.myjewelleryapp.data.WebAPI;
import bratelor.com.myjewelleryapp.data.adapters.GemstoneDetailsAdapter;
import bratelor.com.myjewelleryapp.data.adapters.JewelleryDetailsAdapter;
import bratelor.com.myjewelleryapp.firebase.Analytics;
import bratelor.com.myjewelleryapp.utility.MyImageLoader;

public class ViewPagerAdapterWithView extends PagerAdapter {

    //region class fields
    static final String TAG = "ViewPagerAdaperV";
    /**
     * Base address for every map image request; setting the system property bratelor.mapbox.base
     * replaces the built-in Mapbox address. The map URLs append paths directly, so the value needs
     * a trailing slash.
     */
    private static final String MAPBOX_URL = System.getProperty("bratelor.mapbox.base", "https://api.mapbox.com/");
    private Context cxt;
    private Item item;
    /**
     * Off by default, which holds getCount at one page until enabled.
     */
    private boolean isPagingEnabled = false;
    /**
     * Outer listener told of a successful review deletion; the delete flow wraps it rather than
     * passing it to the task directly.
     */
    OnProductReviewDeletedListener onProductReviewDeletedListener;
    //endregion

    //region ctor
    public ViewPagerAdapterWithView(Context context, Item item, OnProductReviewDeletedListener onProductReviewDeletedListener) {
        // The context is used for inflating, dialogs and the Volley queue, and several click
        // handlers cast it to AppCompatActivity, so it must be one.
        super();
        cxt = context;
        this.item = item;
        this.onProductReviewDeletedListener = onProductReviewDeletedListener;
    }
    //endregion

    //region =============== overriding abstract methods of PagerAdapter ===============
    @Override
    public int getCount() {
        // With paging off the count is 1. With paging on, API 21+ has title, jewellery, gemstone
        // and review pages (4), while older versions drop the review page (3). One more is added
        // when the item has a first lat/lng string. E.g. API 23, paging on, location present: 4 +
        // 1 = 5, so positions 0 to 4 line up with the switch in instantiateItem.
        int ret = 1;
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            if (isPagingEnabled) {
                ret = 4;
                if (!item.getFirstLatLngString().isEmpty()) {
                    ++ret; //extra for the map layout
                }
            } else {
                ret = 1; //primary page only
            }
        } else {
            if (isPagingEnabled) {
                ret = 3;
                if (!item.getFirstLatLngString().isEmpty()) {
                    ++ret; //extra for the map layout
                }
            } else {
                ret = 1; //primary page only
            }
        }
        return ret;
    }

    /**
     * instantiateItem returns the page view itself as the key, so a view matches a key only when
     * they are the same object.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        if (view.equals(object)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Positions map to pages differently by API level because getCount leaves out the review page
     * below 21; there the map moves from position 4 to 3. Any other position gets an unfilled
     * front-page layout. The view is added to the container here, as PagerAdapter expects, and
     * returned as its own key.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout layout;
        LayoutInflater inflater = LayoutInflater.from(cxt);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            switch (position) {
                case 0 : layout = configureTitlePage(container); break;
                case 1 : layout = configureJewelleryDetails(container); break;
                case 2 : layout = configureGemstoneDetailsLayout(container); break;
                case 3 : layout = configureViewersVoiceLayout(container); break;
                case 4 : layout = configureMapsLayout(container); break;
                default : layout = (LinearLayout) inflater.inflate(R.layout.cardfrag_frontpage, container, false); break;
            }
        } else {
            switch (position) {
                case 0 : layout = configureTitlePage(container); break;
                case 1 : layout = configureJewelleryDetails(container); break;
                case 2 : layout = configureGemstoneDetailsLayout(container); break;
                case 3: layout = configureMapsLayout(container); break;
                default : layout = (LinearLayout) inflater.inflate(R.layout.cardfrag_frontpage, container, false); break;
            }
        }
        container.addView(layout);
        return layout;
    }

    /**
     * Undoes the addView from instantiateItem; the key object is the page view.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
    //endregion
    
    //region =============== public stuff ===============
    public void setIsPagingEnabled(boolean isPagingEnabled) {
        // This only changes what getCount returns next. It does not call notifyDataSetChanged, so
        // the pager sees the new count only after someone notifies it.
        this.isPagingEnabled = isPagingEnabled;
    }
    //endregion

    //region =============== private stuff ===============
    private LinearLayout configureTitlePage(ViewGroup container) {
        final LinearLayout layout = (LinearLayout) LayoutInflater.from(cxt).inflate(R.layout.cardfrag_frontpage, container, false);
        //title
        TextView titleTV = (TextView) layout.findViewById(R.id.cardfront_tv_title);
        // The layout holds two title/date pairs, and both get the same item values.
        titleTV.setText(item.TITLE);
        //date purchased
        TextView datePurchasedTV = (TextView) layout.findViewById(R.id.cardfront_tv_datepurchased);
        datePurchasedTV.setText(item.PURCHASE_DATE);
        //title2
        TextView title2TV = (TextView) layout.findViewById(R.id.cardfront_tv_title2);
        title2TV.setText(item.TITLE);
        //date purchased2
        TextView datePurchased2TV = (TextView) layout.findViewById(R.id.cardfront_tv_datepurchased2);
        datePurchased2TV.setText(item.PURCHASE_DATE);
        // product image
        final ImageView prodIV = (ImageView) layout.findViewById(R.id.cardfront_iv_prodimage);
        // The photo downloads asynchronously through the shared Volley queue. A max width and
        // height of 0 keep the full size, and RGB_565 uses two bytes per pixel with no alpha. On
        // error nothing happens, so the view keeps whatever the layout set.
        ImageRequest imgRequest = new ImageRequest(item.IMAGE_URL, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                prodIV.setImageBitmap(response);
            }
        }, 0, 0, ImageView.ScaleType.CENTER, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        MyImageLoader.getInstance(cxt).getRequestQueue().add(imgRequest);

        return layout;
    }

    private LinearLayout configureJewelleryDetails(ViewGroup container) {
        // The table layout's ListView gets one row source: an adapter built from the item.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(cxt).inflate(R.layout.cardfrag_table, container, false);
        ListView tableListView = (ListView) layout.findViewById(R.id.cardfrag_lv_tablelv);
        JewelleryDetailsAdapter jewelleryDetailsAdapter = new JewelleryDetailsAdapter(item);
        tableListView.setAdapter(jewelleryDetailsAdapter);
        return layout;
    }

    private LinearLayout configureGemstoneDetailsLayout(ViewGroup container) {
        // Same layout and list id as the jewellery page; only the adapter differs.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(cxt).inflate(R.layout.cardfrag_table, container, false);
        ListView gemstoneDetailsLV = (ListView) layout.findViewById(R.id.cardfrag_lv_tablelv);
        GemstoneDetailsAdapter gemstoneDetailsAdapter = new GemstoneDetailsAdapter(item);
        gemstoneDetailsLV.setAdapter(gemstoneDetailsAdapter);
        return layout;
    }

    /**
     * A review counts as present only when it is non-null and its asset ID is above zero. Views
     * that are hidden but should keep their space use INVISIBLE. The review block and the
     * no-review text swap with GONE.
     */
    private LinearLayout configureViewersVoiceLayout(ViewGroup container) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(cxt).inflate(R.layout.cardfrag_viewersvoice, container, false);
        final TextView reviewTitleTV = (TextView) layout.findViewById(R.id.vvcfrag_tv_reviewtitle);
        final TextView dateCreatedTV = (TextView) layout.findViewById(R.id.vvcfrag_tv_datecreated);
        final TextView noReviewsTV = (TextView) layout.findViewById(R.id.vvcfrag_tv_noreview);
        final Button leaveReviewBTN = (Button) layout.findViewById(R.id.vvcfrag_btn_leavereview);
        final LinearLayout reviewLL = (LinearLayout) layout.findViewById(R.id.vvcfrag_ll_reviewlayout);
        Button deleteBTN = (Button) layout.findViewById(R.id.vvcfrag_btn_delete);
        final GemVideoView videoView = (GemVideoView) layout.findViewById(R.id.vvcfrag_gvv_videoview);
        final boolean hasReview;
        deleteBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion starts only from the positive button; Cancel has a null listener and
                // just dismisses.
                AlertDialog.Builder b = new AlertDialog.Builder(cxt)
                        .setTitle("Are you sure?")
                        .setMessage("Are you sure you want to delete the video \"" + item.VV_REVIEW.getTitle() + "\"?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Forwards the asset ID to the outer listener, then hides this
                                // page's review views itself. The task's notifyDataSetChanged does
                                // not rebuild existing pages, because getItemPosition keeps
                                // PagerAdapter's default. This direct update is what refreshes the
                                // visible page.
                                OnProductReviewDeletedListener myDelListener = new OnProductReviewDeletedListener() {
                                    @Override
                                    public void onProductReviewDeleted(int assetID) {
                                        onProductReviewDeletedListener.onProductReviewDeleted(assetID);
                                        reviewLL.setVisibility(View.GONE);
                                        noReviewsTV.setVisibility(View.VISIBLE);
                                        leaveReviewBTN.setVisibility(View.VISIBLE);
                                    }
                                };
                                new DeleteReviewTask(item.VV_REVIEW, myDelListener).execute();
                            }
                        })
                        .setNegativeButton("Cancel", null);
                b.show();
            }
        });
        //determine whether or not to display the user's video review
        hasReview = item.VV_REVIEW != null && item.VV_REVIEW.getAssetID() > 0;

        // A review whose asset ID is zero or below is still loaded into the views here, but the
        // visibility rules below keep it hidden.
        if (item.VV_REVIEW != null) {
            reviewTitleTV.setText(item.VV_REVIEW.getTitle());
            dateCreatedTV.setText(item.VV_REVIEW.getPrettyDateRecorded());
            // The progress callback is left empty; the delegate is set before postInit hands the
            // review to the video view.
            videoView.setVideoDelegate(new GemVideoView.VideoDownloadRequestDelegate() {
                @Override
                public void onVideoDownloadRequestProgress(int assetID, double progress) {}
            });
            videoView.postInit(item.VV_REVIEW);
        }

        // Every view here depends on hasReview alone. E.g. with no review, the message and
        // leave-review button show, the review block is gone, and the video and delete button are
        // invisible.
        noReviewsTV.setVisibility(hasReview ? View.GONE : View.VISIBLE);
        reviewLL.setVisibility(hasReview ? View.VISIBLE : View.GONE);
        leaveReviewBTN.setVisibility(hasReview ? View.INVISIBLE : View.VISIBLE);
        videoView.setVisibility(hasReview ? View.VISIBLE : View.INVISIBLE);
        deleteBTN.setVisibility(hasReview ? View.VISIBLE : View.INVISIBLE);

        leaveReviewBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Screens are tried in order. A user who has not accepted the terms goes to the
                // terms screen. Otherwise, unless they opted out of tips, they go to the tips
                // screen. Only then does the button open recording directly, using the newer
                // recording activity on API 21+. Whichever screen opens gets the same extras,
                // keyed by ActivityVVRecording's constants.
                Customer customer = Customer.getInstance();
                AppCompatActivity activity = (AppCompatActivity) cxt;
                Intent intent;
                //if the user hasn't accepted the terms, send them there
                if (!customer.getIsVVTermsAccepted()) {
                    intent = new Intent(activity, ActivityVVTermsAndConditions.class);
                }
                else if (!customer.getDontShowVideoTipsAgain()) { //else if the user didn't check the "dont show me again" checkbox, send them to the tips screen
                    intent = new Intent(activity, ActivityVVRecordingTips.class);
                } else {
                    intent = new Intent(activity, Build.VERSION.SDK_INT >= 21 ? ActivityVVRecording2.class : ActivityVVRecording.class);
                }
                intent.putExtra(ActivityVVRecording.BK_ORDER_ITEM_ID, item.ORDER_ITEM_ID);
                // Fixed topic ID sent with every intent from this button.
                int virtualVideoCallTopicID = 9;
                intent.putExtra(ActivityVVRecording.BK_TOPIC_ID, virtualVideoCallTopicID);
                activity.startActivity(intent);


            }
        });
        return layout;
    }

    /**
     * It reads the container's current width and height. The values at instantiation time set the
     * logo margins, and the values at response time set the world map size.
     */
    private LinearLayout configureMapsLayout(final ViewGroup container) {
        LayoutInflater layoutInflater = LayoutInflater.from(cxt);
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.cardfrag_staticmap, container, false);
        final ImageView mapIV = (ImageView) layout.findViewById(R.id.cardfrag_iv_staticmap);
        final ImageView worldMapIV = (ImageView) layout.findViewById(R.id.cardfrag_iv_worldmap);
        final ImageView markerIV = (ImageView) layout.findViewById(R.id.cardfrag_iv_mainmapmarker);
        ImageView miniMarkerIV = (ImageView) layout.findViewById(R.id.cardfrag_iv_minimapmarker);
        final ImageView mapAttrIV = (ImageView) layout.findViewById(R.id.cardfrag_iv_mapattr);

        //adjust the position of the mapbox logo in the corner
        float mapWidthRatio = 600f / container.getWidth();
        float mapHeightRatio = 800f / container.getHeight();
        int rightMargin = 12;
        int bottomMargin = 12;
        // The ratios compare the 600x800 map with the container. The axis with the larger ratio is
        // the one the fitted map fills. The other axis gets half the leftover gap added to its
        // 12-pixel margin. E.g. 1200x1200 gives ratios 0.5 and 0.667, so rightMargin = 12 + (1200
        // − 900)/2 = 162. A 600x1600 container gives 1.0 and 0.5, so bottomMargin = 12 + (1600 −
        // 800)/2 = 412.
        if (mapWidthRatio > mapHeightRatio) {
            bottomMargin += (int) (((container.getHeight() - (800f / mapWidthRatio)) / 2f));
        } else {
            rightMargin += (int) (((container.getWidth() - (600f / mapHeightRatio)) / 2f));
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mapAttrIV.getLayoutParams();
        params.setMargins(0, 0, rightMargin, bottomMargin);
        mapAttrIV.setLayoutParams(params);

        //set mini map marker image
        Bitmap oBmp = BitmapFactory.decodeResource(cxt.getResources(), R.drawable.mappin_selected);
        // The pin is halved with integer division in each dimension, e.g. 45x60 becomes 22x30;
        // filtering smooths the downscale.
        Bitmap scaledBmp = Bitmap.createScaledBitmap(oBmp, oBmp.getWidth() / 2, oBmp.getHeight() / 2, true);
        miniMarkerIV.setImageBitmap(scaledBmp);

        String mapURL = MAPBOX_URL + "styles/v1/exampleuser/YOUR_MAPBOX_STYLE_ID/static/" +
                item.getFirstLatLngString() + ","+ item.getFirstGemZoom() +"/" +
                "600x800?" +
                "access_token=YOUR_MAPBOX_ACCESS_TOKEN" + "&attribution=false";

        // Satellite imagery with a custom pin marker at the item's lat/lng. The view is centred on
        // its longitude at latitude 0 and zoom 1, sized 500x500, with attribution and logo both
        // off.
        String worldURL = MAPBOX_URL + "v4/mapbox.satellite/url-https%3A%2F%2Fassets.example%2Fassets%2Fpin2.png(" +
                item.getFirstLatLngString() + ")/" +
                item.getFirstLngString() +",0,1/" +
                "500x500.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN" + "&attribution=false" +
                "&logo=false";
        Log.e(TAG, "container width = " + container.getWidth() + ", height = " + container.getHeight() + " , rightMargin = " + rightMargin + ", bottomMargin = " + bottomMargin);
        Log.i(TAG, "mpaURL = \n" + mapURL);
        Log.i(TAG, "worldURL = \n" + worldURL);

        ImageRequest mapReq = new ImageRequest(mapURL, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                mapIV.setImageBitmap(response);
            }
        }, 0, 0, ImageView.ScaleType.CENTER, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        ImageRequest worldReq = new ImageRequest(worldURL, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // The world image is scaled to a square a third of the container width, e.g. width
                // 900 gives 300x300. Only then is the main marker made visible.
                Bitmap scaledBmp = Bitmap.createScaledBitmap(response, container.getWidth() / 3, container.getWidth() / 3, true);
                worldMapIV.setImageBitmap(scaledBmp);
                markerIV.setVisibility(View.VISIBLE);
            }
        }, 0, 0, ImageView.ScaleType.CENTER, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Both requests go on the same shared queue, are independent, and may finish in either
        // order.
        RequestQueue rQ = MyImageLoader.getInstance(cxt).getRequestQueue();
        rQ.add(mapReq);
        rQ.add(worldReq);

        final ImageView echo1IV = (ImageView) layout.findViewById(R.id.cardfrag_iv_pinecho1);
        final ImageView echo2IV = (ImageView) layout.findViewById(R.id.cardfrag_iv_pinecho2);
        final ImageView echo3IV = (ImageView) layout.findViewById(R.id.cardfrag_iv_pinecho3);
        // Three separate animation instances let each carry its own start offset. The 0, 100 and
        // 200 ms offsets stagger the echoes around the pin.
        final Animation echo1Aniim = AnimationUtils.loadAnimation(cxt, R.anim.pulse_out);
        final Animation echo2Aniim = AnimationUtils.loadAnimation(cxt, R.anim.pulse_out);
        final Animation echo3Aniim = AnimationUtils.loadAnimation(cxt, R.anim.pulse_out);
        echo2Aniim.setStartOffset(100);
        echo3Aniim.setStartOffset(200);
        echo1IV.startAnimation(echo1Aniim);
        echo2IV.startAnimation(echo2Aniim);
        echo3IV.startAnimation(echo3Aniim);

        // restart all three pulses once the last one has finished
        echo3Aniim.setAnimationListener(new Animation.AnimationListener() {
            // Only the third, latest-starting animation has a listener, so the restart waits until
            // every echo has finished. Then the staggered set plays again, forming a loop.
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation a) {
                echo1IV.startAnimation(echo1Aniim);
                echo2IV.startAnimation(echo2Aniim);
                echo3IV.startAnimation(echo3Aniim);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        worldMapIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result returns through the hosting activity's onActivityResult, not through
                // this adapter.
                AppCompatActivity activity = (AppCompatActivity) cxt;
                Intent intent = new Intent(activity, ActivityMaps.class);
                Analytics.logNumberOfTimesMapClicked(activity);
                intent.putExtra(ActivityMaps.BK_SELECTED_ORIGIN, item.getFirstGemOrigin());
                // The request code identifies the map result to the hosting activity. The click is
                // logged before the map opens.
                activity.startActivityForResult(intent, ActivityMyJewellery.ACT_CHOOSE_COUNTRY);
            }
        });

        mapAttrIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK has a null listener, so it only dismisses the dialog.
                AlertDialog copyrightDialog = new AlertDialog.Builder(cxt)
                        .setTitle(R.string.copyright_info)
                        .setMessage(R.string.mapbox_copyright)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                copyrightDialog.show();
            }
        });
        return layout;

    }
    //endregion

    private class DeleteReviewTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Runs the delete call off the main thread and applies its outcome on it. It holds the
         * review whose asset ID is sent and the wrapper listener from the review page.
         */
        OnProductReviewDeletedListener deletedListener;
        VVReview review;
        DeleteReviewTask(VVReview review, OnProductReviewDeletedListener deletedListener) {
            super();
            this.deletedListener = deletedListener;
            this.review = review;
        }
        /**
         * Blocking network call on the background thread; onPostExecute treats a returned 0 as
         * success and any other code as failure.
         */
        @Override
        public Integer doInBackground(Void... params) {
            return WebAPI.API_deleteViewersVoiceReview(review.getAssetID());
        }
        @Override
        public void onPostExecute(Integer resultCode) {
            // onPostExecute runs on the main thread, so views and item can be changed here. On 0
            // the listener fires first, then the item's review is cleared so later page builds
            // show the no-review state. The task keeps its own review reference, so the asset ID
            // stays readable. Other codes appear in a toast and leave the item unchanged.
            switch (resultCode) {
                case 0 : {//success
                    Log.e(TAG, "delete successful");
                    deletedListener.onProductReviewDeleted(review.getAssetID());
                    item.VV_REVIEW = null;
                    notifyDataSetChanged();
                    break;
                }
                default : {
                    Toast.makeText(cxt, "Error deleting video: " + Integer.toString(resultCode), Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "error deleting review: " + Integer.toString(resultCode));
                    break;
                }
            }
        }
    }
}

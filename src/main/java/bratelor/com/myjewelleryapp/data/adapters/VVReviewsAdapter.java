/*
 * Feeds a list with one header row followed by either one row per review or a single 'no reviews'
 * row, so each review row's position is one more than its index in the review list. The header's
 * text views share one click listener that forwards terms, filter and sort taps to the
 * VVHomeDelegate, and each review row's delete view forwards its own review. Each review row's
 * GemVideoView gets this adapter as its download delegate, so progress comes back through
 * onVideoDownloadRequestProgress, which stores the percentage on the review and redraws the list.
 * DownloadReviewTask copies a URL to a file on a background thread and pushes progress into a
 * review the same way.
 */
package bratelor.com.myjewelleryapp.data.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import bratelor.com.myjewelleryapp.R;
import bratelor.com.myjewelleryapp.data.VVReview;
import bratelor.com.myjewelleryapp.view.GemVideoView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class VVReviewsAdapter extends ArrayAdapter<VVReview> implements GemVideoView.VideoDownloadRequestDelegate {

    static final String TAG = "VReviewsAdapter";

    /**
     * Row kinds returned by getItemViewType; getViewTypeCount relies on VIEWTYPE_EMPTY being the
     * largest of the three.
     */
    static final int VIEWTYPE_HEADER = 1;
    static final int VIEWTYPE_REVIEW = 2;
    static final int VIEWTYPE_EMPTY = 3;


    /**
     * getCount, getItemViewType and getView read this list rather than the one held by
     * ArrayAdapter, so after setDisplayedReviews only this list decides what is shown.
     */
    List<VVReview> displayedReviews;

    /**
     * Receives header and delete taps; set once in the constructor and used by the listeners built
     * there and in getView.
     */
    VVHomeDelegate delegate;
    View.OnClickListener headerClickListener;

    public interface VVHomeDelegate {
        void onTermsAndConditionsClicked();
        void onFilterClicked();
        void onSortClicked();

        void onReviewDeleteClicked(VVReview review);
    }

    public VVReviewsAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<VVReview> objects, VVHomeDelegate delegate) {
        super(context, resource, objects);

        this.displayedReviews = objects;

        this.delegate = delegate;

        // One listener serves all three header text views and tells them apart by view ID; a tap
        // on any other view falls through the switch and does nothing.
        headerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.vvhome_tv_viewterms:
                        delegate.onTermsAndConditionsClicked();
                        break;
                    case R.id.vvhome_tv_filter:
                        delegate.onFilterClicked();
                        break;
                    case R.id.vvhome_tv_sort:
                        delegate.onSortClicked();
                        break;
                }
            }
        };
    }

    @Override
    public int getCount() {
        if (displayedReviews.isEmpty()) {
            return 2; //the 'no reviews' cell, plus the header
        } else {
            return displayedReviews.size() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEWTYPE_HEADER;
        } else if (position == 1 && displayedReviews.size() == 0) {
            return VIEWTYPE_EMPTY;
        } else {
            return VIEWTYPE_REVIEW;
        }
    }

    @Override
    public int getViewTypeCount() {
        // There are three row kinds: header, review and empty. Their types run 1-3, and a type
        // must be below this count.
        return VIEWTYPE_EMPTY + 1;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View result = convertView;

        switch (getItemViewType(position)) {
            case VIEWTYPE_REVIEW:
                if (result == null) {
                    result = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_videoreview, parent, false);
                    VVReviewViewHolder vreviewVH = new VVReviewViewHolder();
                    vreviewVH.videoView = result.findViewById(R.id.vreview_gvv_video);
                    vreviewVH.titleTV   = result.findViewById(R.id.vreview_tv_title);
                    vreviewVH.dateTV    = result.findViewById(R.id.vreview_tv_date);
                    vreviewVH.deleteTV  = result.findViewById(R.id.vreview_tv_delete);
                    vreviewVH.topicTV   = result.findViewById(R.id.vreview_tv_topic);

                    // The row itself is disabled with no click listener, so taps are handled only
                    // by the delete view.
                    result.setEnabled  (false);
                    result.setOnClickListener(null);

                    result.setTag(vreviewVH);
                }

                // Positions are shifted by one for the header, so position 1 shows review 0.
                final VVReview review = displayedReviews.get(position - 1);

                VVReviewViewHolder vreviewVH = (VVReviewViewHolder) result.getTag();
                vreviewVH.titleTV.setText(review.getTitle());
                vreviewVH.topicTV.setText(review.getTopic());
                // A new listener is set on every bind because a recycled row may now show a
                // different review, and this listener captures the current one.
                vreviewVH.deleteTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delegate.onReviewDeleteClicked(review);
                    }
                });
                // Stops any playback left over from the review this recycled row showed before it
                // was rebound.
                vreviewVH.videoView.stopPlayback();
                vreviewVH.videoView.setVideoDelegate(this); //pass the request back to this adapter
                vreviewVH.videoView.postInit(review);
                vreviewVH.dateTV.setText(review.getPrettyDateRecorded());

                break;
            case VIEWTYPE_HEADER:
                if (result == null) {
                    result = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_vvhomeheader, parent, false);
                    VVHomeViewHolder vvhomeheaderVH = new VVHomeViewHolder();
                    vvhomeheaderVH.viewTsAndCsTV = result.findViewById(R.id.vvhome_tv_viewterms);
                    vvhomeheaderVH.sortTV        = result.findViewById(R.id.vvhome_tv_sort);
                    vvhomeheaderVH.filterTV      = result.findViewById(R.id.vvhome_tv_filter);

                    result.setEnabled  (false);
                    result.setOnClickListener(null);
                    result.setTag(vvhomeheaderVH);
                }

                // Listeners are attached on every bind, including for recycled headers, and the
                // same shared listener is reused each time.
                VVHomeViewHolder vvhomeheaderVH = (VVHomeViewHolder) result.getTag();
                vvhomeheaderVH.viewTsAndCsTV.setOnClickListener(headerClickListener);
                vvhomeheaderVH.sortTV.setOnClickListener(headerClickListener);
                vvhomeheaderVH.filterTV.setOnClickListener(headerClickListener);

                break;
            case VIEWTYPE_EMPTY:
                // convertView is ignored here, and a fresh cell is inflated on every call.
                result = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_noreviews, parent, false);
                result.setEnabled(false);
                result.setOnClickListener(null);

                break;
        }

        return result;
    }

    @Override
    public void onVideoDownloadRequestProgress(int assetID, double percentComplete) {
        for (VVReview review : displayedReviews) {
            if (review.getAssetID() == assetID) {
                review.setDownloadProgess((int)percentComplete);
                Log.e(TAG, "assID: " + assetID + " progress = " + percentComplete);
                notifyDataSetChanged();
                break;
            }
        }
    }

    private class VVHomeViewHolder {
        TextView viewTsAndCsTV;
        TextView sortTV;
        TextView filterTV;
    }

    private class VVReviewViewHolder {
        GemVideoView videoView;
        TextView titleTV;
        TextView dateTV;
        TextView deleteTV;
        TextView topicTV;
    }

    /**
     * Replaces the list used by getCount and getView without touching ArrayAdapter's own list,
     * then redraws.
     */
    public void setDisplayedReviews(List<VVReview> displayedReviews) {
        this.displayedReviews = displayedReviews;
        notifyDataSetChanged();
    }

    /**
     *  private class for an async task for downloading a video review
     */
    private class DownloadReviewTask extends AsyncTask<Void, Integer, Void> {

        String fileURL;
        String destPath;
        int position;

        /**
         * Makes sure a vvReviews folder exists under the app's files directory, creating any
         * missing parents, before a download writes to destPath.
         */
        DownloadReviewTask(String fileURL, int position, String destPath) {
            this.fileURL = fileURL;
            this.position = position;
            this.destPath = destPath;

            Log.e(TAG, "destPath = " + destPath);

            File appFolder = new File(getContext().getFilesDir(), "vvReviews");
            if (!appFolder.exists()) {
                appFolder.mkdirs();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.e(TAG, "doInBackground");
            try {

                URL url = new URL(this.fileURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // This length is taken from the first connection; getContentLength gives -1 when
                // no length is sent, and the progress check below then publishes nothing.
                int lengthOfFile = connection.getContentLength();

                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream(destPath);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Progress is a whole percent of the reported length, when there is one. For
                    // example, 512000 of 1024000 bytes gives 50.
                    if (lengthOfFile > 0) publishProgress((int) (total * 100 / lengthOfFile));

                    output.write(data, 0, count);
                }

            } catch (Exception e) {
                Log.e(TAG, "Error downloading review: " + e.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            displayedReviews.get(position).setDownloadProgess(values[0]);
            notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            notifyDataSetChanged();
        }
    }

}

/*
 * A video player for one review, built as a frame layout over a thumbnail, a play or download
 * icon, a download spinner and playback controls. postInit binds a review and picks the icon from
 * its download progress. Tapping the icon plays the file from the asset folder if it exists, or
 * else hands a download to DownloadManager. A receiver, registered while this view's downloads are
 * pending, copies each finished file into that folder and reports 100 to the delegate. The
 * controls are wired up only once the player is prepared, and a runnable polls the playback
 * position every 100 ms to move the seek bar.
 */
package bratelor.com.myjewelleryapp.view;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import bratelor.com.myjewelleryapp.ActivityFullScreenVideo;
import bratelor.com.myjewelleryapp.R;
import bratelor.com.myjewelleryapp.data.VVReview;
import bratelor.com.myjewelleryapp.data.WebAPI;
import bratelor.com.myjewelleryapp.utility.VVAssetUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class GemVideoView extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{

    private static final String TAG = "GemVideoView";

    /**
     * The host sets this through setVideoDelegate and must do so before any download starts. In
     * this class the progress values passed are 1 when a download is enqueued, whole percentages
     * from DownloadVideoTask, and 100 when a download finishes.
     */
    public interface VideoDownloadRequestDelegate {
        public void onVideoDownloadRequestProgress(int assetID, double progress);
    }

    View view;
    VideoControlsView controlsView;
    TextureVideoView videoView;
    ImageView thumbnailIV;
    ImageView playIV;
    ImageView fullScreenIV;
    LinearLayout downloadView;

    /**
     * updateSeekBar posts this again only while the video is playing, so the 100 ms loop ends by
     * itself on pause or completion and has to be restarted whenever playback starts.
     */
    Runnable seekbarRun = new Runnable() {
        @Override
        public void run() {
            updateSeekBar();
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user move the video; progress set from code is ignored. The progress
        // goes straight to seekTo, so it is in milliseconds, the same units as the duration and
        // position handed to the controls.
        if(fromUser){
            Log.e(TAG, "onProgressChanged: "+progress+"/"+videoView.getDuration());
            videoView.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Streams a URL to destPath on a background thread, keeping the spinner up meanwhile and
     * reporting whole percentages to the delegate.
     */
    private class DownloadVideoTask extends AsyncTask<Void, Integer, Void> {
        String fileURL;
        String destPath;

        DownloadVideoTask(String url, String dest){
            this.fileURL = url;
            this.destPath = dest;
            Log.e(TAG, "destPath = "+destPath);
            // Makes sure the asset folder exists before the background write opens destPath.
            File dir = new File(VVAssetUtil.getVideoReviewAssetFolderPath(getContext()));
            if(dir.exists() == false){
                dir.mkdirs();
            }
        }
        @Override
        protected void onPreExecute() {
            downloadView.setVisibility(View.VISIBLE);
            playIV.setVisibility(INVISIBLE);
        }
        @Override
        protected Void doInBackground(Void... params) {
            Log.e(TAG, "doInBackground");
            try {
                URL url = new URL(fileURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // getContentLength gives -1 when the server sends no length.
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();
                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream(destPath);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // The percentage is computed in long before dividing, so large files don't
                    // overflow. For example, 512000 of 1024000 bytes gives 51200000 / 1024000 =
                    // 50. No progress is published when the length is unknown or zero.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            }catch(Exception e){
                // Any error ends the copy early, but onPostExecute still runs, so the spinner is
                // hidden and the play icon comes back.
                Log.e(TAG, "Error downloading review: "+e.toString());
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            // The asset ID is parsed back out of the destination file name, so that name must be
            // in the form VVAssetUtil expects.
            File file = new File(destPath);
            String filename = file.getName();
            int assetID = VVAssetUtil.getAssetIDFromFilename(filename);
            Log.e(TAG, "progress Update: "+values[0]);
            videoDelegate.onVideoDownloadRequestProgress(assetID, values[0]);
        }
        @Override
        protected void onPostExecute(Void theVoid) {
            downloadView.setVisibility(View.INVISIBLE);
            playIV.setVisibility(VISIBLE);
        }
    }

    /**
     * Every constructor ends in init, so the child views and listeners exist however the view is
     * created.
     */
    public GemVideoView(@NonNull Context context) {
        super(context);
        init();
    }

    public GemVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GemVideoView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GemVideoView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        // The layout is inflated with no parent and then added, making its root the single child
        // of this FrameLayout.
        view = inflate(getContext(), R.layout.view_gemvideoview, null);
        addView(view);

        videoView = (TextureVideoView) view.findViewById(R.id.gvv_tvv_videoview);
        controlsView = (VideoControlsView) view.findViewById(R.id.gvv_vcv_controls);
        thumbnailIV = (ImageView) view.findViewById(R.id.gvv_iv_thumbnail);
        playIV = (ImageView) view.findViewById(R.id.gvv_iv_play);
        downloadView = (LinearLayout) view.findViewById(R.id.gvv_ll_downloadview);

        // The controls get their click and seek listeners only here, so play/pause, full screen
        // and seeking do nothing until a video is prepared. The seek bar's range comes from the
        // prepared player's duration, and polling starts 100 ms later.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.e(TAG, "onPrepared");
                controlsView.attachOnClickListenr(GemVideoView.this);
                controlsView.setVideoDuration(mp.getDuration());
                controlsView.attachOnSeekbarChangeListener(GemVideoView.this);
                videoView.postDelayed(seekbarRun, 100);
            }
        });
        playIV.setOnClickListener(this);

        // On completion only the controls and the icon are reset. Polling stops on its own because
        // isPlaying is now false.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                controlsView.stopPlayback();
                playIV.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * This is the review last bound by postInit. onClick and downloadVideo read its filename, so
     * postInit must run before the play icon is tapped.
     */
    VVReview review;
    /**
     * Can be called again on the same view to rebind it. Any playback in progress is stopped
     * before the new review's state is shown.
     */
    public void postInit(VVReview vvReview){
        this.review = vvReview;

        if(videoView.isPlaying()){
            videoView.stopPlayback();
        }

        Log.e(TAG, "assetID = "+(vvReview.getAssetID()));
        // Only progress strictly between 0 and 100 shows the spinner; both 0 and 100 leave it
        // hidden.
        boolean downloading = false;
        if(vvReview.getDownloadProgess() > 0 && vvReview.getDownloadProgess() < 100){
            downloading = true;
        }
        downloadView.setVisibility(downloading ? VISIBLE : INVISIBLE);

        // Any progress below 100, 0 included, shows the download icon; only 100 shows the play
        // icon.
        playIV.setImageResource(vvReview.getDownloadProgess() < 100 ? R.drawable.tap_to_download : R.drawable.play_white);

        // For asset ID 0 the local file is loaded and held paused at 20 ms without playing. For
        // other IDs the URI stays unset until play().
        if(vvReview.getAssetID() == 0){
            Log.e(TAG, "your asset ID = "+vvReview.getAssetID());
            Log.e(TAG, "vvURI = "+Uri.fromFile(new File(VVAssetUtil.getVideoReviewAssetFolderPath(getContext()) + vvReview.getFilename())));
            videoView.setVideoURI(Uri.fromFile(new File(VVAssetUtil.getVideoReviewAssetFolderPath(getContext()) + vvReview.getFilename())));
            videoView.seekTo(20);
            videoView.pause();
        }

        // The thumbnail's tag holds the last thumbnail filename loaded, so rebinding to the same
        // review skips the reload. On first bind the tag is null, equalsIgnoreCase(null) returns
        // false, and the image loads.
        if(vvReview.getThumbnailFilename().equalsIgnoreCase((String) thumbnailIV.getTag()) == false){
            // The icon stays hidden until Picasso finishes; success and error both show it again.
            playIV.setVisibility(INVISIBLE);
            Picasso picasso = Picasso.with(getContext());
            picasso.load(WebAPI.getVVReviewThumbnailImageURL(vvReview.getThumbnailFilename())).into(thumbnailIV, new Callback() {
                @Override
                public void onSuccess() {
                    playIV.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    playIV.setVisibility(View.VISIBLE);
                }
            });
            thumbnailIV.setTag(vvReview.getThumbnailFilename());
        }else{
            playIV.setVisibility(VISIBLE);
        }
        // Inside the full-screen activity the controls' full-screen button is hidden.
        controlsView.setFullScreenIVHidded(getContext() instanceof ActivityFullScreenVideo);
    }

    /**
     * Stops both the player and the controls' playing state, for hosts that need playback halted
     * from outside.
     */
    public void stopPlayback(){
        videoView.stopPlayback();
        controlsView.stopPlayback();
    }

    private void updateSeekBar(){
        controlsView.updateSeekbar(videoView.getCurrentPosition());
        if(videoView.isPlaying()){
            videoView.postDelayed(seekbarRun, 100);
        }
    }

    VideoDownloadRequestDelegate videoDelegate;
    public void setVideoDelegate(VideoDownloadRequestDelegate videoDelegate){
        this.videoDelegate = videoDelegate;
    }

    @Override
    public void onClick(View v) {
        // Clicks from the controls (vc_ ids) and from this layout's play icon all come through
        // this one listener.
        switch(v.getId()){
            case R.id.vc_iv_playpause:
                if(videoView.isPlaying()){
                    videoView.pause();
                    controlsView.stopPlayback();
                }else{
                    videoView.start();
                    // Restarts the polling loop, which ended when playback paused.
                    videoView.postDelayed(seekbarRun, 100);
                    controlsView.startPlayback();
                }
                break;
            case R.id.vc_iv_fullscreen:
                Log.e(TAG, "onFullScreen Clicked");
                // Inside the full-screen activity this does nothing. Otherwise playback stops here
                // and the review travels as an extra so the new activity can bind it.
                if(getContext() instanceof ActivityFullScreenVideo == false){
                    videoView.stopPlayback();
                    thumbnailIV.setVisibility(VISIBLE);
                    playIV.setVisibility(VISIBLE);
                    Intent i = new Intent(v.getContext(), ActivityFullScreenVideo.class);
                    i.putExtra(ActivityFullScreenVideo.IK_VV_REVIEW, review);
                    getContext().startActivity(i);
                }
                break;
            case R.id.gvv_iv_play:
                playIV.setVisibility(INVISIBLE);
                // The file's presence in the asset folder, not the review's progress value,
                // decides between playing and downloading.
                File vidFile = new File(VVAssetUtil.getVideoReviewAssetFolderPath(getContext()) + review.getFilename());
                if(vidFile.exists()){
                    play();
                }else{
                    downloadVideo();
                }
                break;
        }
    }

    /**
     * The URI is set again from the bound review on every call, so play always uses the current
     * filename. The prepared listener then wires up the controls.
     */
    public void play(){
        playIV.setVisibility(INVISIBLE);
        thumbnailIV.setVisibility(INVISIBLE);
        Log.e(TAG, "PLAY");
        videoView.setVideoURI(Uri.fromFile(new File(VVAssetUtil.getVideoReviewAssetFolderPath(getContext()) + review.getFilename())));
        videoView.start();
        controlsView.startPlayback();
    }

    public void downloadVideo(){

        // Reports 1 at once so the delegate holds a value between 0 and 100, which postInit shows
        // as downloading if the view is rebound.
        int assetID = VVAssetUtil.getAssetIDFromFilename(review.getFilename());
        videoDelegate.onVideoDownloadRequestProgress(assetID, 1);

        playIV.setVisibility(INVISIBLE);
        downloadView.setVisibility(View.VISIBLE);
        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // DownloadManager writes to the app's external Downloads folder under the review's
        // filename, and the receiver later moves the file from there.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(WebAPI.API_getVVReviewVideoURL(review.getFilename())));
        request.setTitle(review.getFilename());
        request.setDescription(review.getTitle());
        request.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, review.getFilename());
        // The ID that enqueue returns is the key, so a completion is matched to the review current
        // when it started, even if postInit rebinds the view meanwhile.
        downloads.put(dm.enqueue(request), review);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered once while any of this view's downloads is pending.
        if (downloads.size() == 1) getContext().registerReceiver(downloadReceiver, filter);
    }

    /** This view's pending downloads by DownloadManager ID, with the review each one fetches. */
    private LongSparseArray<VVReview> downloads = new LongSparseArray<>();

    /**
     * Runs for each ACTION_DOWNLOAD_COMPLETE broadcast. Only this view's own downloads are handled,
     * for the review each was started for, and the receiver goes once none is pending.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default -1 is never a key here, so the lookup below returns null and the
            // broadcast is ignored.
            long dLid = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.e(TAG, "download receiever COMPLETE: "+dLid);
            VVReview review = downloads.get(dLid);
            if (review == null) return;
            downloads.remove(dLid);
            if (downloads.size() == 0) getContext().unregisterReceiver(this);

            // The delegate hears about the downloaded review's asset. The icon and spinner changes
            // apply to whatever this view shows now.
            int assetID = VVAssetUtil.getAssetIDFromFilename(review.getFilename());
            videoDelegate.onVideoDownloadRequestProgress(assetID, 100);
            playIV.setImageResource(R.drawable.play_white);
            playIV.setVisibility(VISIBLE);
            downloadView.setVisibility(View.INVISIBLE);

            // This must match the folder and name given to setDestinationInExternalFilesDir in
            // downloadVideo, or the copy finds no file.
            File downloadFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), review.getFilename());
            File internalFile = new File(VVAssetUtil.getVideoReviewAssetFolderPath(getContext())+review.getFilename());

            try{
                // The file is deleted only after a successful copy. If the copy fails, the error
                // is logged and the file stays in Downloads; the asset folder still lacks it, so
                // the next tap downloads again.
                FileUtils.copyFile(downloadFile, internalFile);
                FileUtils.deleteQuietly(downloadFile);
            }catch(Exception e){
                Log.e(TAG, "error copying file to internal storage: "+e.toString());
            }
        }
    };
}

/*
 * Lets the user give a title to a recorded video, whose path comes in the starting intent, and
 * upload it. onResume reads the path and passes a review built from the file name and topic ID to
 * the video view. The upload button disables itself and starts a background task. That task reads
 * the frame rate, size and duration from the file. It then streams the file and a set of text
 * fields as one chunked multipart POST, reports percent progress to the bar and parses the JSON
 * reply. On success the asset ID is tied to the local file and the thank-you screen opens; any
 * failure re-enables the button and shows a toast.
 */
package bratelor.com.myjewelleryapp;

import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import bratelor.com.myjewelleryapp.data.Customer;
import bratelor.com.myjewelleryapp.data.VVReview;
import bratelor.com.myjewelleryapp.data.WebAPI;
import bratelor.com.myjewelleryapp.utility.VVAssetUtil;
import bratelor.com.myjewelleryapp.view.GemVideoView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class ActivityVVUpload extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG				= "VVUpload";

    /**
     * Intent extra key for the path of the video to upload; onResume copies it into videoFilepath,
     * which the background task then opens.
     */
    public static final String IK_VIDEO_FILEPATH= "bratelor.com.myjewelleryapp.ActivityVVUpload.IK_VIDEO_FILEPATH";

    String videoFilepath;
    /**
     * Read once in onCreate with default 0 and used for the preview review and the thank-you
     * intent, while the upload task rereads the same extra with default -1.
     */
    int topicID;
    EditText titleET;
    GemVideoView gemVideoView;
    ViewSwitcher viewSwitcher;
    Button uploadBTN;
    ProgressBar uploadPB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vvupload);

        gemVideoView				= (GemVideoView)findViewById(R.id.vvupload_gvv_videoview);
        viewSwitcher                = (ViewSwitcher)findViewById(R.id.vvupload_vs_viewswitcher);
        uploadBTN                   = (Button)findViewById(R.id.vvupload_btn_upload);
        uploadPB                    = (ProgressBar)findViewById(R.id.vvupload_pb_progress);
        titleET                     = (EditText)findViewById(R.id.vvupload_et_title);

        topicID                     = getIntent().getIntExtra(ActivityVVRecording.BK_TOPIC_ID, 0);

        TextView titleTV    = ((TextView)findViewById(R.id.actionbarpurple_tv_title));
        titleTV.setText("Upload");

        uploadBTN.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so videoFilepath is set from the intent before the button can
        // start the task that reads this field.
        videoFilepath           = getIntent().getStringExtra(IK_VIDEO_FILEPATH);
        Log.e(TAG, "videoFilepath = " + videoFilepath);
        Uri vidUri              = Uri.parse("file://" + videoFilepath);
        String filename         = vidUri.getLastPathSegment();
        VVReview vvreview       = new VVReview(this, "", "", filename, "", "", 0, topicID);
        gemVideoView.postInit(vvreview);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.vvupload_btn_upload:
                // Stays disabled until onPostExecute, so repeated taps cannot start a second
                // upload while one is running.
                uploadBTN.setEnabled(false);
                new UploadVideoTask().execute();
                break;
        }
    }


    /**
     * Does the whole upload off the main thread; the result it returns is null whenever opening,
     * sending, reading or parsing fails.
     */
    private class UploadVideoTask extends AsyncTask<Void, Integer, UploadVideoTask.UploadResult> {
        String titleTxt;

        /**
         * Holds the server's JSON reply; onPostExecute treats errorCode 0 as success and then uses
         * assetID.
         */
        public class UploadResult {
            public int errorCode;
            public String errorMsg;
            public int assetID;

            public UploadResult(int cd, String msg, int assID) {
                errorCode = cd;
                errorMsg = msg;
                assetID = assID;
            }
        }

        @Override
        public void onPreExecute() {
            // The title is read here on the main thread, before the work starts, because
            // doInBackground must not touch the EditText.
            titleTxt            = titleET.getText().toString();
            // a retry starts again on the progress view
            viewSwitcher.setDisplayedChild(0);
            viewSwitcher.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressUpdate(Integer... percent) {
            int progress = percent[0];
            Log.e(TAG, "Progress = " + progress);
            uploadPB.setProgress(progress);
            // Only an exact 100 moves the switcher to its second child; the upload loop's last
            // publish is 100 once the whole file has been read.
            if (progress == 100)
                viewSwitcher.setDisplayedChild(1);
        }

        @Override
        protected UploadResult doInBackground(Void... params) {
            final File videoFile    = new File(videoFilepath);
            Customer customer       = Customer.getInstance();
            String filename         = videoFile.getName();
            int frameRate           = 0;
            // Unlike the field, this read defaults to -1 and is the topic ID that is sent to the
            // server.
            int topicID             = getIntent().getIntExtra(ActivityVVRecording.BK_TOPIC_ID, -1);
            int customerID          = customer.getCustomerID();
            int orderItemID         = getIntent().getIntExtra(ActivityVVRecording.BK_ORDER_ITEM_ID, -1);
            String securityKey      = customer.getSecurityKey();
            String videoTitle       = titleTxt;
            int languageID          = customer.getLanguageID();

            // MediaExtractor needs API 16; on older systems frameRate stays 0, which also makes
            // durationFrames 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(videoFile.getPath());
                    int numTracks = extractor.getTrackCount();
                    for (int i = 0; i < numTracks; ++i) {
                        MediaFormat format = extractor.getTrackFormat(i);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        // If several video tracks carry a frame rate, the last one read wins.
                        if (mime.startsWith("video/")) {
                            if(format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                                frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                                Log.e(TAG, "fraeRate = " + frameRate);
                            }
                        }

                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "error getting framerate: " + e.toString());
                }
                finally {
                    extractor.release();
                }
            }

            // An unreadable file or missing metadata leaves the values below at 0, as with the
            // frame rate.
            int resolutionY = 0, resolutionX = 0;
            long time = 0;
            MediaMetadataRetriever retriever    = new MediaMetadataRetriever();
            try {
                try {
                    retriever.setDataSource(videoFile.getPath());
                    // extractMetadata can return null for a missing key; parseInt then throws, the
                    // outer catch logs it, and any value not yet parsed stays 0.
                    resolutionY = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    resolutionX = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    time        = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                }
                finally {
                    // Released in finally, so the retriever is freed even when parsing throws.
                    retriever.release();
                }
            }
            catch (Exception e) {
                Log.e(TAG, "error getting video metadata: " + e.toString());
            }
            // Milliseconds are turned into seconds and multiplied by frames per second; for
            // example, 4500 ms at 30 fps gives 4.5 × 30 = 135 frames, truncated toward zero.
            int durationFrames = (int)((time / 1000.0) * frameRate);

            Log.e(TAG, "resX = " + resolutionX + ", resY = " + resolutionY + ", durationFrames = " + durationFrames);

            // HashMap has no fixed order, so the text parts go out in no set order and the server
            // must match them by name.
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("filename", filename);
            paramMap.put("durationFrames", Integer.toString(durationFrames));
            paramMap.put("frameRate", Integer.toString(frameRate));
            paramMap.put("resolutionX", Integer.toString(resolutionX));
            paramMap.put("resolutionY", Integer.toString(resolutionY));
            paramMap.put("topicID", Integer.toString(topicID));
            paramMap.put("customerID", Integer.toString(customerID));
            paramMap.put("orderItemID", Integer.toString(orderItemID));
            paramMap.put("securityKey", securityKey);
            paramMap.put("sourceID", Integer.toString(WebAPI.SOURCE_ID));
            paramMap.put("videoTitle", videoTitle);
            paramMap.put("languageID", Integer.toString(languageID));

            final String twoHyphens = "--";
            // The boundary is built from the current time and separates every part of the body.
            final String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
            final String lineEnd = "\r\n";
            int bytesRead, bytesAvailable, bufferSize;
            // Each read is capped at 1 MB, so the buffer stays bounded however large the video is.
            final int maxBufferSize = 1024 * 1024; // 1 MB

            // The last path segment becomes the filename of the file part.
            String[] paths = videoFilepath.split("/");
            int pathsLength = paths.length;
            String pathKey = "videoFilepath";

            UploadResult uploadVideoResult = null;

            try {
                FileInputStream fileInputStream = new FileInputStream( videoFile );

                URL url = new URL( WebAPI.getVVUploadURL() );
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Allow Inputs & Outputs
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                // Streams the body in chunks rather than holding the whole video in memory.
                connection.setChunkedStreamingMode(0);

                // Enable POST method
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" +boundary);

                DataOutputStream outputStream = new DataOutputStream( connection.getOutputStream() );
                // Upload POST Data
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                // The video is written as the first part, under the form name held in pathKey.
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + pathKey + "\"; filename=\"" + paths[pathsLength - 1] + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd);
                outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
                outputStream.writeBytes(lineEnd);

                // On a local file stream, available() gives the bytes not yet read; taken before
                // any read, it serves as the file size for the progress sums.
                bytesAvailable           = fileInputStream.available();
                int totalBytesAvailable  = fileInputStream.available();
                bufferSize               = Math.min(bytesAvailable, maxBufferSize);
                // The buffer is the smaller of file size and 1 MB, so a 300 KB file gets a 300 KB
                // buffer.
                byte[] buffer            = new byte[bufferSize];

                // Read file data
                bytesRead = fileInputStream.read( buffer, 0, bufferSize );
                // Example for a 3 MB file: after writing chunk 1, available is 2 MB and (3−2)/3
                // gives 33; then 66; after chunk 3, available is 0, the zero-length read returns
                // 0, 100 is published and the loop ends.
                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    publishProgress((int)(((float)totalBytesAvailable - bytesAvailable)/totalBytesAvailable * 100));
                }
                // Each part's data ends with CRLF before the next boundary line.
                outputStream.writeBytes(lineEnd);

                for (Entry<String, String> entry : paramMap.entrySet()) {
                    String key          = entry.getKey();
                    String paramValue   = entry.getValue();
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    // Values are written as UTF-8 bytes, while writeBytes writes only the low byte
                    // of each char of the header lines.
                    outputStream.write(paramValue.getBytes("UTF-8"));
                    outputStream.writeBytes(lineEnd);
                }

                // Send multipart form data necessary after file data...
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                // The streamed body ends here, before the response is read.
                outputStream.flush();
                outputStream.close();

                // Response from the server
                int uploadServerResponseCode = connection.getResponseCode();
                if (200 != uploadServerResponseCode) {
                    Log.e(TAG, "UPLOAD CONNECTION RESPONSE CODE = " + connection.getResponseCode());
                }
                // For an error status HttpURLConnection throws here, and the outer catch turns
                // that into a null result.
                InputStream is = connection.getInputStream();
                String uploadResultStr = convertStreamToString(is);

                //close the streams
                fileInputStream.close();
                is.close();

                Log.e(TAG, "UPLOAD RESULT = " + uploadResultStr);

                try {
                    JSONObject jObj = new JSONObject(uploadResultStr);
                    // All three keys, error, errorMessage and assetID, must be present; a missing
                    // key or a body that is not JSON throws and leaves the result null.
                    uploadVideoResult = new UploadResult(jObj.getInt("error"), jObj.getString("errorMessage"), jObj.getInt("assetID"));
                }
                catch(Exception e) {
                    Log.e(TAG, "error creating upload json response: " + e.toString());
                }

            }
            catch (Exception e) {
                Log.e(TAG, "Exception in upload file: " + e.toString());
            }

            return uploadVideoResult;
        }

        @Override
        protected void onPostExecute(UploadResult uploadResult) {
            uploadBTN.setEnabled(true);
            viewSwitcher.setVisibility(View.INVISIBLE);
            // A null result or an error code restores the button, hides the progress and tells the
            // user that the upload failed.
            if (uploadResult == null || uploadResult.errorCode != 0)
                Toast.makeText(ActivityVVUpload.this, "Error uploading video", Toast.LENGTH_SHORT).show();
            // Only errorCode 0 goes on to the thank-you screen; any other code just logs the
            // server's message after the toast above.
            if (uploadResult != null)
                switch(uploadResult.errorCode) {
                    case 0:
                        // Ties the server's asset ID to the local file before leaving this screen.
                        VVAssetUtil.assignAssetIDtoFilename(uploadResult.assetID, videoFilepath);
                        Intent tyIntent = new Intent(ActivityVVUpload.this, ActivityVVThankyou.class);
                        tyIntent.putExtra(ActivityVVRecording.BK_TOPIC_ID, topicID);
                        startActivity(tyIntent);
                        break;
                    default:
                        Log.e(TAG, "uploadResult error = " + uploadResult.errorMsg);
                        break;
                }
        }

        /**
         * Reads the body line by line and joins the lines with no separator, so newlines are
         * dropped. On a read error it returns what was read so far, and it closes the stream
         * itself.
         */
        private String convertStreamToString(InputStream is) {
            BufferedReader reader       = new BufferedReader( new InputStreamReader( is ) );
            StringBuilder sb            = new StringBuilder();
            String line;
            try {
                while ( ( line = reader.readLine() ) != null ) {
                    sb.append( line );
                }
            }
            catch ( IOException e ) {
                e.printStackTrace();
            }
            finally {
                try {
                    is.close();
                }
                catch ( IOException e ) {
                    e.printStackTrace();
                }
            }
            return sb.toString();
        }
    }


}

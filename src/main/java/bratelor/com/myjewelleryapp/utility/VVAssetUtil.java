/*
 * Manages recorded video review files kept in a vvReviews folder under the app's private files
 * directory. New files are named ASID_<topicID>_<customerID>_<timestamp>.mp4. Once an asset ID is
 * known, assignAssetIDtoFilename renames the file so the ASID prefix becomes that number. The
 * parsing methods then read fields back by splitting the name on underscores and expect exactly
 * four parts.
 */
package bratelor.com.myjewelleryapp.utility;

import android.content.Context;
import android.util.Log;

import bratelor.com.myjewelleryapp.data.Customer;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VVAssetUtil {

    private static final String TAG = "VVAssetUtil";

    public static String getVideoReviewAssetFolderPath(Context cxt){
        return cxt.getFilesDir().toString() + "/vvReviews/" ;
    }

    /** Create a File for saving a video review */
    public static File getNewOutputMediaFile(Context cxt,int topicID){

        File mediaStorageDir = new File(cxt.getFilesDir(), "vvReviews");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){

            // Returns null when the folder cannot be created, so callers must check the result
            // before recording.
            if (!mediaStorageDir.mkdirs()){
                return null;
            }
        }

        int customerID = Customer.getInstance().getCustomerID();
        // The timestamp pattern uses only dashes, which keeps the name at four
        // underscore-separated parts for the parsers below.
        final String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());

        String filename = "ASID_" + topicID + "_" + customerID + "_" + timeStamp + ".mp4";
        return new File(mediaStorageDir.getPath() + File.separator +filename );
    }

    public static int getAssetIDFromFilename(String filename) {

        Log.e(TAG,"date from filename = " + extractDateFromFilename(filename));

        int assetID = 0;
        String []compons = filename.split("_");
        if( compons.length == 4 ) {
            try {
                // Before renaming, the first part is the literal ASID, so parsing fails, the error
                // is logged and 0 is returned; after renaming, e.g. 57_3_12_<timestamp>.mp4, this
                // returns 57.
                assetID = Integer.parseInt(compons[0]);
            } catch( Exception e) {
                Log.e(TAG,"error in getAssetIDFromFilename(" + filename + ") :- " + e.toString() );
            }
        }
        return assetID;
    }

    public static boolean assignAssetIDtoFilename(int assetID, String filepath) {

        File file = new File( filepath );
        String newFilename = file.getName().replace("ASID",String.valueOf(assetID));

        return file.renameTo( new File( file.getParentFile(), newFilename ) );
    }

    public static URI getVideoPathForLocalAsset(Context cxt,int assetID) {

        File vvAssetFolder = new File(cxt.getFilesDir(), "vvReviews" );
        if( vvAssetFolder.exists() ) {

            for( File file : vvAssetFolder.listFiles() ) {
                int assID = getAssetIDFromFilename(file.getName());

                // The first file whose parsed ID matches wins; asking for 0 matches any file still
                // carrying the ASID prefix or whose name has the wrong shape.
                if( assetID ==  assID) {
                    return file.toURI();
                }
            }
        }

        return null;
    }

    public static int getOrderItemIdFromFilename(String filename) {

        String []compons = filename.split("_");
        int orderItemID = 0;
        if( compons.length == 4 ) {
            // Reads the second part, which is the topicID written by getNewOutputMediaFile; unlike
            // the asset ID parse, this is not wrapped in a try, so a non-numeric part throws
            // NumberFormatException.
            orderItemID = Integer.parseInt(compons[1]);
        }

        return orderItemID;
    }

    public static String extractDateFromFilename(String filename) {

        if( !filename.isEmpty() ) {

            String []compons = filename.split("_");

            if( compons.length == 4 ) {

                // Keeps the text before the first dot to drop the extension, parses it with the
                // same pattern used to build the name, and reformats it as day, short month and
                // two-digit year; an empty string comes back for empty names, wrong part counts or
                // timestamps that cannot be parsed.
                String timestamp = compons[3].split("\\.")[0];

                Log.e(TAG,"timestamp = " + timestamp);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                try {
                    Date date = sdf.parse(timestamp);

                    sdf = new SimpleDateFormat( "d MMM yy");
                    return sdf.format(date);
                } catch( Exception e ) {
                    Log.e( TAG, "could not parse date: " + e.toString() );
                }
            }

        }

        return "";

    }

}

/*
 * Describes one recorded video review and can be written to and rebuilt from an Android Parcel.
 * The main constructor sets the download progress from whether VVAssetUtil finds a local video for
 * the asset: 100 if it does and 0 if not, with asset 0 always getting 100. The Parcel constructor
 * and writeToParcel must handle the same eight values in the same order. Android uses CREATOR to
 * rebuild instances.
 */
package bratelor.com.myjewelleryapp.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import bratelor.com.myjewelleryapp.utility.VVAssetUtil;

public class VVReview implements Parcelable{

	private static final String TAG = "VVReview";
	private String title;
	private String dateRecorded;
	private String filename;
	private String topic;
	private String thumbnailFilename;
	private int assetID;
	private int topicID;
	private int downloadProgess;

	public VVReview(Context cxt, String title,
					String dateRecorded, String filename, String thisReviewTopic,
					String thumbnailFilename, int asset,
					int topicID) {
		this.title = title;
		this.dateRecorded = dateRecorded;
		this.filename = filename;
		this.topic = thisReviewTopic;
		this.thumbnailFilename = thumbnailFilename;
		this.assetID = asset;
		this.topicID = topicID;
		// The Context is used only for this lookup and is not stored, so it is not part of the
		// parcel.
		this.downloadProgess = VVAssetUtil.getVideoPathForLocalAsset(cxt, asset) == null ? 0 : 100;
		if (asset == 0) {
			this.downloadProgess = 100;
		}
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them. A new field must be added at
	 * the same position in both places.
	 */
	protected VVReview(Parcel in) {
		title = in.readString();
		dateRecorded = in.readString();
		filename = in.readString();
		topic = in.readString();
		thumbnailFilename = in.readString();
		assetID = in.readInt();
		topicID = in.readInt();
		downloadProgess = in.readInt();
	}

	/* Getters and setters. ---------------------------------------------------------------------*/
	public String getTitle() {
		return title;
	}

	public String getDateRecorded() {
		return dateRecorded;
	}

	/**
	 * This value is derived from filename by VVAssetUtil, not from dateRecorded.
	 */
	public String getPrettyDateRecorded() {
		return VVAssetUtil.extractDateFromFilename(filename);
	}

	public String getFilename() {
		return filename;
	}

	public String getTopic() {
		return topic;
	}

	public String getThumbnailFilename() {
		return thumbnailFilename;
	}


	public int getAssetID() {
		return assetID;
	}

	public int getTopicID() {
		return topicID;
	}

	public int getDownloadProgess() {
		return downloadProgess;
	}

	/**
	 * Progress becomes 0 here, whereas the main constructor gives asset 0 a progress of 100.
	 */
	public void emptyReviewData() {
		this.title = "";
		this.assetID = 0;
		this.downloadProgess = 0;
		this.topicID = 0;
		this.dateRecorded = "";
		this.filename = "";
		this.thumbnailFilename = "";
		this.topic = "";
	}

	public void setDownloadProgess(int newProgress){
		this.downloadProgess = newProgress;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.dateRecorded);
		dest.writeString(this.filename);
		dest.writeString(this.topic);
		dest.writeString(this.thumbnailFilename);
		dest.writeInt(this.assetID);
		dest.writeInt(this.topicID);
		dest.writeInt(this.downloadProgess);
	}

	public static final Parcelable.Creator<VVReview> CREATOR = new Parcelable.Creator<VVReview>() {
		@Override
		public VVReview createFromParcel(Parcel in) {
			return new VVReview(in);
		}

		@Override
		public VVReview[] newArray(int size) {
			return new VVReview[size];
		}
	};


}

/*
 * Holds one campaign message: title, body text, timestamp, optional image, promo URL, sender URI
 * and three flags for notification, dialogue and executed. The instance index is set only by a
 * constructor and has no setter, while every other field can be changed later. The nested
 * ImageData describes the image either as an in-memory Bitmap or as a downloaded file path.
 * hasImageData combines a null check with ImageData.isValid, so an ImageData.Null instance counts
 * as having no image.
 */
package com.dallenia.p2m.plugin.campaign.api;

import android.graphics.Bitmap;
import android.text.TextUtils;

public final class CampaignData {

    private int instanceIndex;
    private String senderUri;
    /**
     * Title and content text start as empty strings only in the two short constructors; the longer
     * constructors and the setters store whatever is passed, null included.
     */
    private String mTitle = "";
    private String mContentText = "";
    private long mTimestamp;
    private ImageData mImageData;
    private String mPromoUrl;
    private boolean notification;
    private boolean dialogue;
    private boolean executed;

    public CampaignData(int instanceIndex) {
        super();
        this.instanceIndex = instanceIndex;
    }

    public CampaignData(int instanceIndex, long timestamp) {
        super();
        this.instanceIndex = instanceIndex;
        this.mTimestamp = timestamp;
    }

    /**
     * Chains to the two-argument constructor for index and timestamp, then sets the content and
     * clears all three flags.
     */
    public CampaignData(int instanceIndex, String title, String contentText,
                        ImageData image, long timestamp, String promoUrl) {
        this(instanceIndex, timestamp);
        mTitle = title;
        mContentText = contentText;
        mImageData = image;
        mPromoUrl = promoUrl;
        notification = false;
        dialogue = false;
        executed = false;
    }

    /**
     * Same as the previous constructor, but the flags come from the caller; the parameter order
     * here is dialogue before notification, unlike setFlags.
     */
    public CampaignData(int instanceIndex, String title, String contentText,
                        ImageData image, long timestamp, String promoUrl, boolean dialogue, boolean notification, boolean executed) {
        this(instanceIndex, timestamp);
        mTitle = title;
        mContentText = contentText;
        mImageData = image;
        mPromoUrl = promoUrl;
        this.notification = notification;
        this.dialogue = dialogue;
        this.executed = executed;
    }

    public int getInstanceIndex() {
        return instanceIndex;
    }

    public String getSenderUri() {
        return senderUri;
    }

    public void setSenderUri(String senderUri) {
        this.senderUri = senderUri;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getContentText() {
        return mContentText;
    }

    public void setContentText(String contentText) {
        mContentText = contentText;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long messageTimestamp) {
        this.mTimestamp = messageTimestamp;
    }

    public ImageData getImageData() {
        return mImageData;
    }

    public void setImageData(ImageData image) {
        mImageData = image;
    }

    public String getPromoUrl() {
        return mPromoUrl;
    }

    public void setPromoUrl(String promoUrl) {
        mPromoUrl = promoUrl;
    }

    public boolean isNotification() {
        return notification;
    }

    /**
     * Sets all three flags together, in the order notification, dialogue, executed.
     */
    public void setFlags(boolean notification, boolean dialogue, boolean executed) {
        this.notification = notification;
        this.dialogue = dialogue;
        this.executed = executed;
    }

    public boolean isDialogue() {
        return dialogue;
    }

    public boolean isExecuted() {
        return executed;
    }

    /**
     * True only when an image object exists and reports itself valid; for example, a downloaded
     * ImageData with an empty path and no bitmap gives false.
     */
    public boolean hasImageData() {
        return mImageData != null && mImageData.isValid();
    }

    @Override
    public String toString() {
        // Leaves out instanceIndex and senderUri.
        return "CampaignData{" +
                "mTitle='" + mTitle + '\'' +
                ", mContentText='" + mContentText + '\'' +
                ", mTimestamp=" + mTimestamp +
                ", mImageData=" + mImageData +
                ", mPromoUrl='" + mPromoUrl + '\'' +
                ", isNotification='" + notification + '\'' +
                ", isDialogue='" + dialogue + '\'' +
                ", isExecuted='" + executed + '\'' +
                '}';
    }

    /**
     * Its public fields can also be written directly, bypassing the setters.
     */
    public static class ImageData {
        public boolean mIsImageDownloaded;
        public String mImageFilePathIfDownloaded = "";
        public Bitmap mImageBitmap;

        protected ImageData(){}

        protected ImageData(boolean isDownloaded) {
            mIsImageDownloaded = isDownloaded;
        }

        protected ImageData(boolean isDownloaded, String filePath, Bitmap image) {
            this(isDownloaded);
            mImageFilePathIfDownloaded = filePath;
            mImageBitmap = image;
        }

        /**
         * Marks the image as downloaded and stores both the file path and an optional bitmap.
         */
        public ImageData(String filePath, Bitmap image) {
            this(true, filePath, image);
        }

        /**
         * In-memory image: the downloaded flag is false and the path stays the empty string.
         */
        public ImageData(Bitmap image) {
            this(false);
            mImageBitmap = image;
        }

        public boolean isValid() {
            // Valid when a bitmap is present, or when the image is marked downloaded and the path
            // is neither null nor empty; a path alone without the downloaded flag does not count.
            return (mImageBitmap != null) || (mIsImageDownloaded && !TextUtils.isEmpty(mImageFilePathIfDownloaded));
        }

        public boolean isImageDownloaded() {
            return mIsImageDownloaded;
        }

        public String getImageFilePathIfDownloaded() {
            return mImageFilePathIfDownloaded;
        }

        public void setImageFilePathIfDownloaded(String mImageFilePathIfDownloaded) {
            this.mImageFilePathIfDownloaded = mImageFilePathIfDownloaded;
        }

        public Bitmap getImageBitmap() {
            return mImageBitmap;
        }

        public void setImageBitmap(Bitmap mImageBitmap) {
            this.mImageBitmap = mImageBitmap;
        }

        @Override
        public String toString() {
            // Reports only whether a bitmap is set, not its content.
            return "ImageData{" + "mIsImageDownloaded=" + mIsImageDownloaded +
                    ", mImageFilePathIfDownloaded='" + mImageFilePathIfDownloaded + '\'' +
                    ", mImageBitmap not empty ? " + (mImageBitmap != null) +
                    '}';
        }

        /**
         * Placeholder image that is never valid whatever its fields hold, so hasImageData treats
         * it like no image.
         */
        public static class Null extends ImageData {
            public Null() {
                super();
            }

            @Override
            public boolean isValid() {
                return false;
            }
        }
    }

}

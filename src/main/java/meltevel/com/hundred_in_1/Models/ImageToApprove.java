/*
 * Maps the Parse "ImageToApprove" row, an uploaded image awaiting approval, onto the ImageResult
 * contract. Image URLs come from an attached ParseFile when there is one, else from a plain URL
 * column, else "", so callers never get null. getImageUrl and getLargeImageUrl both end in
 * getLargeImageURL, and getThumbNailImageUrl ends in getThumbImageURL. The remaining accessors
 * store image and thumbnail dimensions, the byte size, the approval state and the uploader
 * directly in their columns, which are written on save.
 */
package meltevel.com.hundred_in_1.Models;

import android.text.TextUtils;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

@ParseClassName("ImageToApprove")
public class ImageToApprove extends ImageResult {

    public static final String COLUMN_USERNAME = "UserName";
    public static final String COLUMN_LARGE_IMAGE = "LargeImage";
    public static final String COLUMN_THUMBNAL = "Thumbnail";
    public static final String COLUMN_CREATED_DATE = "createdAt";
    public static final String CLASS_NAME = "ImageToApprove";
    public static final String COLUMN_LARGE_IMAGE_URL = "LargeImageUrl";
    public static final String COLUMN_THUMBNAL_URL = "ThumbnailUrl";
    public static final String COLUMN_APPROVED = "Approved";
    public static final String COLUMN_IMAGE_WIDTH = "ImageWidth";
    public static final String COLUMN_IMAGE_HEIGHT = "ImageHeight";
    public static final String COLUMN_IMAGE_BYTE_SIZE = "ImageByteSize";
    public static final String COLUMN_THUMBNAIL_WIDTH = "ThumbnailWidth";
    public static final String COLUMN_THUMBNAIL_HEIGHT = "ThumbnailHeight";
    public static final String COLUMN_USER_UPLOADED = "UserUploaded";

    @Override
    public String getImageUrl() {
        // Get large image url
        return getLargeImageURL();
    }

    public String getLargeImageURL() {
        // An attached file wins over the LargeImageUrl column, so a row that has both reports the
        // file's URL.
        ParseFile largeImageFile = getParseFile(COLUMN_LARGE_IMAGE);
        String largeImageURL = null;
        if(largeImageFile == null) {
            largeImageURL = getString(COLUMN_LARGE_IMAGE_URL);
        } else {
            largeImageURL = largeImageFile.getUrl();
        }

        // Turns a null from a missing column into "".
        if(TextUtils.isEmpty(largeImageURL)) {
            largeImageURL = "";
        }
        return largeImageURL;
    }

    public String getThumbImageURL() {
        // Same file-then-column order as the large image, using the Thumbnail and ThumbnailUrl
        // columns.
        ParseFile thumbImageFile = getParseFile(COLUMN_THUMBNAL);

        String thumbImageURL = null;
        if(thumbImageFile == null) {
            thumbImageURL = getString(COLUMN_THUMBNAL_URL);
        } else {
            thumbImageURL = thumbImageFile.getUrl();
        }

        if(TextUtils.isEmpty(thumbImageURL)) {
            thumbImageURL = "";
        }

        return thumbImageURL;
    }

    @Override
    public String getThumbNailImageUrl() {
        // Get thumbnail image url
        return getThumbImageURL();
    }

    @Override
    public String getUserName() {
        String userName = getString(COLUMN_USERNAME);
        // Rows without an uploader name are shown as "Admin".
        if(TextUtils.isEmpty(userName)) {
            userName = "Admin";
        }
        return userName;
    }

    /**
     * Goes through getImageUrl, so a subclass that overrides getImageUrl also changes this result.
     */
    @Override
    public String getLargeImageUrl() {
        // INFO : Return large image url
        return getImageUrl();
    }

    @Override
    public String getCreatedDate() {
        // Returns the date only, with no author, using the default locale for the month name.
        // createdAt is set by Parse on save or fetch.
        DateFormat df = new SimpleDateFormat("dd MMM, yyyy");
        String reportDate = df.format(getCreatedAt());
        return reportDate;
    }

    public String getUser() {
        return getString(COLUMN_USER_UPLOADED);
    }

    public void setLargeImage(ParseFile imageFile) {
        put(COLUMN_LARGE_IMAGE, imageFile);
    }

    public void setLargeImageURL(String largeImageURL) {
        put(COLUMN_LARGE_IMAGE_URL, largeImageURL);
    }

    public void setThumbnail(ParseFile thumbnailFile) {
        put(COLUMN_THUMBNAL, thumbnailFile);
    }

    public void setThumbnailUrl(String thumbnailURL) {
        put(COLUMN_THUMBNAL_URL, thumbnailURL);
    }

    public void setUserName(String userName) {
        put(COLUMN_USERNAME, userName);
    }

    /**
     * Stores the user object in UserUploaded, separate from the plain name kept by setUserName.
     */
    public void setUser(ParseUser user) {
        put(COLUMN_USER_UPLOADED, user);
    }

    /**
     * The approval state is kept as an int rather than a boolean, and getApproved returns 0 when
     * it was never set.
     */
    public void setApproved(int val) {
        put(COLUMN_APPROVED, val);
    }

    public int getApproved() {
        return getInt(COLUMN_APPROVED);
    }

    /**
     * Dimensions and sizes are stored as given, with no check on sign or range.
     */
    public void setImageWidth(int val) {
        put(COLUMN_IMAGE_WIDTH, val);
    }

    public int getImageWidth() {
        return getInt(COLUMN_IMAGE_WIDTH);
    }

    public void setImageHeight(int val) {
        put(COLUMN_IMAGE_HEIGHT, val);
    }

    public int getImageHeight() {
        return getInt(COLUMN_IMAGE_HEIGHT);
    }

    public void setImageByteSize(int val) {
        put(COLUMN_IMAGE_BYTE_SIZE, val);
    }

    public int getImageByteSize() {
        return getInt(COLUMN_IMAGE_BYTE_SIZE);
    }

    public void setThumbnailWidth(int val) {
        put(COLUMN_THUMBNAIL_WIDTH, val);
    }

    public int getThumbnailWidth() {
        return getInt(COLUMN_THUMBNAIL_WIDTH);
    }

    public void setThumbnailHeight(int val) {
        put(COLUMN_THUMBNAIL_HEIGHT, val);
    }

    public int getThumbnailHeight() {
        return getInt(COLUMN_THUMBNAIL_HEIGHT);
    }
}

/*
 * Wraps a Parse "Categories" row (name, image and numeric id) with local overrides that shadow the
 * columns, and adds a disk cache for category images. SaveCategoryImages downloads an image
 * through Universal Image Loader and writes it as a PNG to the path that
 * Utility.generateCategoryImageCacheFilename derives from the URL. getCategoryImageURL later
 * derives the same path from its URL and returns a file URI when that file is present. The cache
 * is only hit when both sides pass the identical URL string.
 */
package meltevel.com.hundred_in_1.Models;

import meltevel.com.hundred_in_1.HundredIn1Application;
import meltevel.com.hundred_in_1.Utils.Utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@ParseClassName("Categories")
public class Category extends ParseObject {

    public static final String CLASS_NAME = "SearchResult";
    public static final String COLUMN_CATEGORY_NAME = "CategoryName";
    public static final String COLUMN_CATEGORY_IMAGE = "CategoryImage";
    public static final String COLUMN_CATEGORY_ID = "CategoryID";
    public static final String COLUMN_POSITION = "Position";
    public static final String DEFAULT_CATEGORY_NAME = "category_1";
    public static final String DEFAULT_IMAGE_URL = "";
    public static final int DEFAULT_CATEGORY_ID = 2400;

    /**
     * Local overrides set by the setters; when one is null, its getter falls through to the Parse
     * column.
     */
    private String mCategoryName = null;
    private String mCategoryImageURL = null;
    private Integer mCategoryID = null;

    public String getCategoryName() {

        String categoryName = null;
        if(mCategoryName == null) {
            categoryName = getString(COLUMN_CATEGORY_NAME);
        } else {
            categoryName = mCategoryName;
        }

        if(TextUtils.isEmpty(categoryName)) {
            categoryName = DEFAULT_CATEGORY_NAME;
        }

        return categoryName;
    }

    public void setCategoryName(String mCategoryName) {
        this.mCategoryName = mCategoryName;
    }

    public String getCategoryImageURL() {
        String categoryImageURL = null;
        if(mCategoryImageURL == null) {
            categoryImageURL = getString(COLUMN_CATEGORY_IMAGE);
        } else {
            categoryImageURL = mCategoryImageURL;
        }

        // Check image exists locally then return file name
        String generatedFileName = Utility.generateCategoryImageCacheFilename(categoryImageURL,
                HundredIn1Application.getContext());
        // The cache path comes from whichever URL was chosen above, override or column, so an
        // override URL is looked up in the cache too.
        File file = new File(generatedFileName);

        boolean exists = file.exists();
        if(exists && file.length() > 0) {
            categoryImageURL = Uri.fromFile(file).toString();
        }

        // Only reached when there is no usable cached file; turns a null or "" from the column
        // into the empty default.
        if(TextUtils.isEmpty(categoryImageURL)) {
            categoryImageURL = DEFAULT_IMAGE_URL;
        }

        return categoryImageURL;
    }

    /**
     * Both branches overwrite the -1. A missing column yields 0 from getInt, not
     * DEFAULT_CATEGORY_ID.
     */
    public int getCategoryID() {
        int categoryID = -1;
        if(mCategoryID == null) {
            categoryID = getInt(COLUMN_CATEGORY_ID);
        } else {
            categoryID = mCategoryID;
        }

        return categoryID;
    }

    public void setCategoryImageURL(String mCategoryImageURL) {
        this.mCategoryImageURL = mCategoryImageURL;
    }

    public void setCategoryID(Integer mCategoryID) {
        this.mCategoryID = mCategoryID;
    }

    /**
     * Background task that takes the image URL as its first argument and ignores any others. The
     * context is needed to build the cache path; with a null context the download still runs but
     * nothing is written.
     */
    public static class SaveCategoryImages extends AsyncTask<String, Void, Exception> {

        private Context mContext = null;

        public SaveCategoryImages(Context context) {
            mContext = context;
        }

        @Override
        protected Exception doInBackground(final String... strings) {

            try {
                // ImageLoader.loadImage only starts an asynchronous load and returns.
                // doInBackground therefore returns null at once, and the task's result does not
                // tell whether the file was saved.
                ImageLoader.getInstance().loadImage(strings[0], new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (mContext != null) {
                            OutputStream fOut = null;

                            try {
                                // Creates or overwrites the file at the same path that
                                // getCategoryImageURL checks.
                                fOut = new FileOutputStream(
                                        new File(Utility.generateCategoryImageCacheFilename(strings[0],
                                                mContext)));
                                // PNG is lossless, so the quality argument of 100 does not change
                                // the output.
                                loadedImage.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                fOut.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                    }
                });
            }catch(Exception e){}
            return null;
        }
    }
}

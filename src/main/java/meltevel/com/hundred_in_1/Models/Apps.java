/*
 * Wraps a Parse "Apps" row holding an app name, a store URL and an image URL. Each getter prefers
 * a value set locally through its setter over the column, then substitutes a default when the
 * result is null or empty, so none of them returns null. The setters only change in-memory state
 * and do not put anything into the Parse object.
 */
package meltevel.com.hundred_in_1.Models;

import android.text.TextUtils;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Apps")
public class Apps extends ParseObject {
    public static final String COLUMN_APP_NAME = "appName";
    public static final String COLUMN_APP_PLAY_STORE_URL = "playStoreURL";
    public static final String COLUMN_APP_IMAGE = "appImage";
    public static final String CLASS_NAME = "SearchResult";

    /**
     * Local overrides, where null means "read the column". Setting one back to null makes its
     * getter read the server value again.
     */
    private String mAppName = null;
    private String mPlayStoreURL = null;
    private String mAppImageURL = null;

    private static final String DEFAULT_APP_NAME = "Imagez";
    private static final String DEFAULT_APP_IMAGE_URL = "";
    private static final String DEFAULT_PLAY_STORE_URL = "";


    public String getAppName() {
        String name = null;
        if (mAppName == null) {
            name = getString(COLUMN_APP_NAME);
        } else {
            name = mAppName;
        }

        // Covers both a missing column and an empty override: setAppName("") still yields
        // DEFAULT_APP_NAME.
        if(TextUtils.isEmpty(name)) {
            name = DEFAULT_APP_NAME;
        }

        return name;
    }

    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    public String getAppImageURL() {
        String appImageURL = null;
        if (mAppImageURL == null) {
            appImageURL = getString(COLUMN_APP_IMAGE);
        } else {
            appImageURL = mAppImageURL;
        }

        // The default is itself empty, so this step only turns a null into "".
        if(TextUtils.isEmpty(appImageURL)) {
            appImageURL = DEFAULT_APP_IMAGE_URL;
        }

        return appImageURL;
    }

    public String getPlayStoreURL() {
        String playStoreURL = null;
        if (mPlayStoreURL == null) {
            playStoreURL = getString(COLUMN_APP_PLAY_STORE_URL);
        } else {
            playStoreURL = mPlayStoreURL;
        }

        if(TextUtils.isEmpty(playStoreURL)) {
            playStoreURL = DEFAULT_PLAY_STORE_URL;
        }

        return playStoreURL;
    }

    public void setAppImageURL(String appImageURL) {
        this.mAppImageURL = appImageURL;
    }

    public void setPlayStoreURL(String playStoreURL) {
        mPlayStoreURL = playStoreURL;
    }


}

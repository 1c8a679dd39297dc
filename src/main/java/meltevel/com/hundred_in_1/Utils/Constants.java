/*
 * Collects the shared string keys and numeric settings used across the app: preference and pin
 * names, Parse column and intent-extra keys, activity request codes and time spans in
 * milliseconds. Fields of an interface are implicitly public, static and final, so each value here
 * is a compile-time constant. The two nested interfaces group user-profile field names and keys
 * read from gett API responses.
 */
package meltevel.com.hundred_in_1.Utils;

public interface Constants
{
    String ADS_CONTROL = "PIN_ADS_CONTROL";
    String IAP_CONTROL = "PIN_IAP_CONTROL";
    String PIN_CATEGORY_IMAGE = "categoryPin";
    String PIN_OTHER_APP_IMAGE = "otherAppPin";
    String PREFERENCE_THEME = "PREFERENCE_THEME";
    String PREFERENCE_STAGGERED_VIEW_TYPE = "staggeredViewTYpe";
    String PREFERENCE_LAST_OPENED_RATE_DIALOG_TIME = "LAST_OPENED_APP_RATED_DIALOG";
    String PREFERENCE_APP_RATED = "PREFERENCE_APP_RATED";
    String PREFERENCE_APP_STARTS_COUNT = "PREFERENCE_APP_STARTS_COUNT";
    String PREFERENCE_JUST_STARTED = "PREFERENCE_JUST_STARTED";
    String PREFERENCE_NOTIFICATION_ALARM = "PREFERENCE_NOTIFICATION_ALARM";
    String CATEGORY_LAST_DOWNLOADED_TIME = "catLastDownloadedTime";
    String CATEGORY_RES_DOWNLOADED_ONCE = "catDownloadedOnce";
    String OTHER_APP_LAST_DOWNLOADED_TIME = "appLastDownloadedTime";
    String OTHER_APP_RES_DOWNLOADED_ONCE = "appDownloadedOnce";
    String EMAIL_IDS = "EmailIDs";
    String USER_ID = "userID";
    String OBJECT_ID = "objectId";
    String VIEW_MANUALLY_SET = "VIEW_MANUALLY_SET";
    String INTENT_EXTRA_IMAGE_ID = "imageObjectID";
    String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";
    String FAV_RESULTS_IDS = "FavResultIDs";
    /**
     * Request codes 95 to 98 are kept distinct so a result handler can tell the share and download
     * requests apart.
     */
    int DOWNLOAD_WALLPAPER_REQUEST_CODE = 97;
    int DOWNLOAD_IMAGE_REQUEST_CODE = 98;
    String LAST_UPDATED_POSTFIX = "lastUpdated";
    int LANG_CATEGORY_GAP = 100;
    String all_Result_Tag = "allResultTag";
    String COMMENT_PIN_NAME = "ALL_COMMENTS";
    int APP_OPEN_COUNT_FOR_RATE_DIALOG = 3;
    /**
     * 1000 * 60 * 60 = 3,600,000 ms, and the six-hour value below is 21,600,000 ms; both are far
     * below the int limit, so the products do not overflow.
     */
    int lastRefreshDifference = 1000 * 60 * 60;//one hour
    int oldArticleIgnore = 1000 * 60 * 60 * 6;//six hour
    int SHARE_IMAGE_WHATSAPP_REQUEST_CODE = 95;
    int SHARE_IMAGE_REQUEST_CODE = 96;
    int REPORT_COUNT_LIMIT = 5;
    String LAST_SHOWN_NOTIFICATION_TIME = "lastShownNotificationTime";

    /**
     * Keys for user-profile fields, reached as Constants.UserProperty.NAME and so on.
     */
    interface UserProperty
    {
        // Field names
        String USER = "User";
        String NAME = "name";
        String EMAIL = "email";
        String PROFILE_PIC_URL = "ProfilePicURL";
        String REPORTED_RESULTS_IDs = "reportedResultIDs";
        String EMAIL_ADD = "email_add";
    }

    interface GettConstants
    {
        // Responses from gett API
        String KEY_ERROR = "error";
        String KEY_FILE_UPLOAD = "upload";
        String KEY_FILE_ID = "fileid";
        String KEY_POST_URL = "posturl";
        String KEY_PUT_URL = "puturl";
        String KEY_FILE_NAME = "filename";
        String KEY_ACCESS_TOKEN = "accesstoken";
        String KEY_REFRESH_TOKEN = "refreshtoken";
    }
}

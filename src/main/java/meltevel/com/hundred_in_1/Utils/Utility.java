/*
 * Static helpers used across the app for preferences, themes, snackbars, ads and premium checks,
 * network state, categories, Parse pinning, image storage actions, fragment navigation, bitmap
 * sampling and input checks. The categories live in the static sCategoryMap. The local set from
 * the resources fills it until downloadCategoryAsync has once replaced it with the server's rows
 * and set CATEGORY_RES_DOWNLOADED_ONCE; after that the pinned rows are used after a restart.
 * Storage actions run in order: doStorageActionWithPermission records the item in
 * sPendingStorageObject, asks for the storage permission when needed, then loads the image and
 * hands the bitmap to doStorageAction. App-wide state comes through HundredIn1Application's static
 * accessors, so the application must already exist.
 */
package meltevel.com.hundred_in_1.Utils;

import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Fragment.CommentFragment;
import meltevel.com.hundred_in_1.Fragment.WebViewFragment;
import meltevel.com.hundred_in_1.HundredIn1Application;
import meltevel.com.hundred_in_1.Models.AdControl;
import meltevel.com.hundred_in_1.Models.Apps;
import meltevel.com.hundred_in_1.Models.Category;
import meltevel.com.hundred_in_1.Models.Iap;
import meltevel.com.hundred_in_1.Models.ImageResult;
import meltevel.com.hundred_in_1.Models.ParseSearchResult;
import meltevel.com.hundred_in_1.R;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.vending.billing.InAppBilling;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class Utility {

    /** The version code UpdateAvailableAsyncTask stores this build's end date under. */
    private static final int VERSION_CODE = 11;
    /**
     * isValidPassword checks this minimum: "abcde" fails and "abcdef" passes.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final String PREF_COMMENT_COLOR_CODE = "commentColorCode";
    private static final String PREF_COMMENT_DISPLAY_OPTION = "commentDisplayOption";
    private static final String PREF_COMMENT_MAX_LINES = "commentMaxLines";
    /** Comment display options: the comments on a single page, expanded or not. */
    private static final String COMMENT_DISPLAY_SINGLE_PAGE = "singlePage";
    /**
     * A display option is one stored string joining the two names. The default
     * "singlePageExpanded" starts with the first and ends with the second, so isSinglePage and
     * isAutoExpand are both true for it.
     */
    private static final String COMMENT_DISPLAY_EXPANDED = "Expanded";

    /** The result whose comments CommentFragment shows. */
    public static ImageResult sCurrentClikedResult;
    /** The item of a share, wallpaper or download that waits for the storage permission. */
    public static ParseObject sPendingStorageObject;

    /**
     * A LinkedHashMap, so iteration follows insertion order, which is the order of the resource
     * arrays or of the server rows sorted by position. Code here replaces the map as a whole and
     * never edits it in place.
     */
    private static Map<Integer, Category> sCategoryMap = new LinkedHashMap<>();

    public enum searchResultType {
        ALL_RESULTS_TYPE, FAVOURITE_RESULT, TRENDING, LATEST
    }

    public static SharedPreferences getPreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setPreference(Context context, String key, int value) {
        getPreference(context).edit().putInt(key, value).apply();
    }

    public static void setPreference(Context context, String key, long value) {
        getPreference(context).edit().putLong(key, value).apply();
    }

    public static void setPreference(Context context, String key, boolean value) {
        getPreference(context).edit().putBoolean(key, value).apply();
    }

    public static void setPreference(Context context, String key, String value) {
        getPreference(context).edit().putString(key, value).apply();
    }

    public static long getLastUpdatedPreference(Context context, String name) {
        // The key is name followed by LAST_UPDATED_POSTFIX; the result is 0 when nothing was
        // stored.
        return getPreference(context).getLong(name + Constants.LAST_UPDATED_POSTFIX, 0);
    }

    public static void setLastUpdatedPreference(Context context, long time, String name) {
        setPreference(context, name + Constants.LAST_UPDATED_POSTFIX, time);
    }

    /** The date after which this version must be updated, 0 when none is known. */
    public static long getCurrentVersionEndDate(Context context) {
        // The key ends in "_" plus VERSION_CODE, so a build with another code starts with no end
        // date, which reads as 0.
        return getPreference(context).getLong(
                context.getString(R.string.pref_current_ver_end_date) + "_" + VERSION_CODE, 0);
    }

    public static String getLatestVersionUpdateLink(Context context) {
        // With no stored link, it falls back to the store page of this package name.
        return getPreference(context).getString(context.getString(R.string.pref_latest_update_link),
                "http://play.google.com/store/apps/details?id=" + context.getPackageName());
    }

    public static void openAppsLink(String link, Context context) {
        // A null or empty link does nothing.
        if (TextUtils.isEmpty(link)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Starting an activity from a context that is not an Activity, such as the application,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app can open the link, so a toast is shown instead of a crash.
            Toast.makeText(context, R.string.error_occured, Toast.LENGTH_SHORT).show();
        }
    }

    private static int getTheme(Context context) {
        // The stored theme number, 2 when none is stored.
        return getPreference(context).getInt(Constants.PREFERENCE_THEME, 2);
    }

    public static int getDialogThemeRes(Context context) {
        // 2, 3 and 4 each pick their own style; any other value, 1 included, gets DialogTheme.
        switch (getTheme(context)) {
            case 2:
                return R.style.DialogTheme_orange;
            case 3:
                return R.style.DialogTheme_red;
            case 4:
                return R.style.DialogTheme_green;
            default:
                return R.style.DialogTheme;
        }
    }

    /** Gives a snackbar's view the colour of the chosen theme. */
    public static void checkTheme(Context context, ViewGroup group) {
        int color;
        // 1, 3 and 4 get their own colours; 2 (the default) and any other value get red_A400.
        switch (getTheme(context)) {
            case 1:
                color = R.color.colorAccent1;
                break;
            case 3:
                color = R.color.teal_A700;
                break;
            case 4:
                color = R.color.amber_A700;
                break;
            default:
                color = R.color.red_A400;
                break;
        }
        // The colour resource is resolved through ContextCompat, so the same call works on every
        // API level.
        group.setBackgroundColor(ContextCompat.getColor(context, color));
    }

    /**
     * Returns the context itself when it is a MainActivity, otherwise the one held in
     * MainActivity.sActivity, or null when neither is available.
     */
    private static MainActivity getMainActivity(Context context) {
        if (context instanceof MainActivity) {
            return (MainActivity) context;
        }
        return MainActivity.sActivity != null ? MainActivity.sActivity.get() : null;
    }

    public static Snackbar getSnackBarForMainAcivity(int resId, Activity activity) {
        // The snackbar is anchored to R.id.main_parent_layout, so the activity must contain that
        // view.
        Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.main_parent_layout), resId,
                Snackbar.LENGTH_LONG);
        checkTheme(activity, (ViewGroup) snackbar.getView());
        return snackbar;
    }

    public static void showSnackbarOnMainActivity(int resId, Context context) {
        MainActivity activity = getMainActivity(context);
        // A finishing activity is skipped, so no snackbar is attached to a screen that is going
        // away.
        if (activity != null && !activity.isFinishing()) {
            getSnackBarForMainAcivity(resId, activity).show();
        }
    }

    /** After an ad: offers premium, which removes the ads. */
    public static void showBuyAppSnackbar(Context context) {
        final MainActivity activity = getMainActivity(context);
        // Nothing is shown without an activity, while it is finishing, or to a user who is already
        // premium.
        if (activity == null || activity.isFinishing() || isPremium()) {
            return;
        }
        getSnackBarForMainAcivity(R.string.buy_app_snackbar, activity)
                .setAction(R.string.buy_app_action, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action opens MainActivity's in-app purchase dialog.
                        activity.showIapDialog();
                    }
                })
                .show();
    }

    /** True while an in-app item bought through billing is within its duration in months. */
    public static boolean isPremium() {
        long now = System.currentTimeMillis();
        for (Iap iap : HundredIn1Application.getIapItems()) {
            // The purchase time is looked up by the item's SKU; 0 or less counts as not bought.
            long purchaseTime = InAppBilling.getPurchaseTime(iap.getSKU());
            if (purchaseTime > 0) {
                Calendar end = Calendar.getInstance();
                end.setTimeInMillis(purchaseTime);
                // Adds calendar months, so 1 month from a purchase ends at the same time of day in
                // the next month. A DURATION of 0 gives an end equal to the purchase time, which
                // is never later than now, so that item never makes the user premium.
                end.add(Calendar.MONTH, iap.getDURATION());
                if (now < end.getTimeInMillis()) {
                    // One active item is enough. An empty item list ends the loop with false.
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean enabledTimerBasedInterstitial() {
        return HundredIn1Application.getAdControl().enabledTimerBasedInterstialAds;
    }

    /**
     * Shows a loaded interstitial when ads and interstitials are on, the user isn't premium and
     * the ad gap has passed since the last one.
     */
    public static void showInterstitial(Activity activity, boolean makeLog) {
        AdControl adControl = HundredIn1Application.getAdControl();
        AdManager adManager = HundredIn1Application.getAdManager();
        // Returns when there is no activity, when initAdManger has not run yet, when ads are off,
        // or when the user is premium.
        if (activity == null || adManager == null || !adControl.enabled || isPremium()) {
            return;
        }
        // MoPub comes first. AdMob is tried only when MoPub interstitials are off, so with both on
        // only MoPub is shown.
        if (adControl.enabledMopubInterstitialAD) {
            // shouldDisplayAds is asked last, only once a MoPub interstitial exists and is ready.
            if (adManager.getMopubInterstitial() != null && adManager.getMopubInterstitial().isReady()
                    && adManager.shouldDisplayAds(makeLog)) {
                adManager.getMopubInterstitial().show();
            }
        } else if (adControl.enabledAdMobInterstitialAD) {
            if (adManager.getInterstitial().isLoaded() && adManager.shouldDisplayAds(makeLog)) {
                adManager.getInterstitial().show();
            }
        }
    }

    public static boolean isConnectedToInternet(Context context) {
        if (context == null) {
            // A null context falls back to the application, so callers without a context can still
            // ask.
            context = HundredIn1Application.getContext();
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives false.
        return info != null && info.isConnected();
    }

    /** Sets isMobile from the active network, unless the view was chosen by hand. */
    public static void setNetworkType(Context context) {
        // While the user's own grid or list choice is set, the network type is not read and
        // isMobile keeps its value.
        if (!HundredIn1Application.sManuallySet) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // Wi-Fi or no network at all gives false.
            HundredIn1Application.isMobile = info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
        }
    }

    /**
     * The categories of the resources, until the server's have been downloaded once.
     */
    public static void createLocalCategories(Context context) {
        // After the first successful download the local categories are no longer loaded here.
        if (!getPreference(context).getBoolean(Constants.CATEGORY_RES_DOWNLOADED_ONCE, false)) {
            sCategoryMap = getLocalCategories(context);
        }
    }

    private static Map<Integer, Category> getLocalCategories(Context context) {
        Resources resources = context.getResources();
        String[] names = resources.getStringArray(R.array.local_category_names);
        // Names and ids are paired by index, so the ids array needs at least as many entries as
        // the names array.
        int[] ids = resources.getIntArray(R.array.local_category_ids);
        Map<Integer, Category> map = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            Category category = new Category();
            category.setCategoryName(names[i]);
            category.setCategoryID(ids[i]);
            // A repeated id replaces the earlier category but keeps the earlier one's position in
            // the map.
            map.put(ids[i], category);
        }
        return map;
    }

    private static Map<Integer, Category> toCategoryMap(List<Category> categories) {
        Map<Integer, Category> map = new LinkedHashMap<>();
        for (Category category : categories) {
            // As with the local set, a repeated id keeps its first position and the last row's
            // value.
            map.put(category.getCategoryID(), category);
        }
        return map;
    }

    /**
     * A fresh query per call, because fromPin makes a query local-only and the server download
     * must not inherit that.
     */
    private static ParseQuery<Category> getCategoryQuery() {
        ParseQuery<Category> query = ParseQuery.getQuery(Category.class);
        // Sorting by the position column gives the map, and so the grid, its order.
        query.orderByAscending(Category.COLUMN_POSITION);
        return query;
    }

    /** The categories by id, in their order; after a restart the pinned or the local ones. */
    public static Map<Integer, Category> getCategoryMap(Context context) {
        // The map is filled only when it is empty. Otherwise the live map is returned, which is
        // why CategoryViewFragment copies its values.
        if (sCategoryMap.isEmpty()) {
            if (getPreference(context).getBoolean(Constants.CATEGORY_RES_DOWNLOADED_ONCE, false)) {
                try {
                    // The pinned rows are read synchronously, in the same position order as the
                    // download.
                    sCategoryMap = toCategoryMap(getCategoryQuery().fromPin(Constants.PIN_CATEGORY_IMAGE).find());
                } catch (ParseException e) {
                    // On an error the map stays empty and the local set below is used.
                    e.printStackTrace();
                }
            }
            // Also covers a download flag with nothing pinned.
            if (sCategoryMap.isEmpty()) {
                sCategoryMap = getLocalCategories(context);
            }
        }
        return sCategoryMap;
    }

    /** Downloads the server's categories, pins them, saves their images and shows them. */
    public static void downloadCategoryAsync(final Context context) {
        getCategoryQuery().findInBackground(new FindCallback<Category>() {
            @Override
            public void done(List<Category> list, ParseException e) {
                if (e == null) {
                    // Pinned first, so getCategoryMap finds these rows after a restart.
                    repin(Constants.PIN_CATEGORY_IMAGE, list);
                    for (Category category : list) {
                        // One SaveCategoryImages task per category, each given that row's image
                        // column value.
                        new Category.SaveCategoryImages(context).execute(category.getString(Category.COLUMN_CATEGORY_IMAGE));
                    }
                    // Replaces the map object, not its contents. The grid picks the new map up on
                    // its next onResume.
                    sCategoryMap = toCategoryMap(list);
                    setPreference(context, Constants.CATEGORY_LAST_DOWNLOADED_TIME, System.currentTimeMillis());
                    // Set only after a successful download; from now on createLocalCategories and
                    // getCategoryMap stop using the resource set.
                    setPreference(context, Constants.CATEGORY_RES_DOWNLOADED_ONCE, true);
                }
            }
        });
    }

    /** The file in the cache folder that keeps the image of a category's url. */
    public static String generateCategoryImageCacheFilename(String url, Context context) {
        // The same url always maps to the same file. For example, a null url hashes to 0 and gives
        // "category_0.png", and a hash of 255 gives "category_ff.png". A negative hash prints as
        // eight hex digits, because toHexString treats it as unsigned.
        int hash = url == null ? 0 : url.hashCode();
        return new File(context.getCacheDir(), "category_" + Integer.toHexString(hash) + ".png").getAbsolutePath();
    }

    /** Replaces what is pinned under the tag with the objects. */
    public static void repin(final String tag, final List<? extends ParseObject> objects) {
        // The pin waits for the unpin's callback, so the old objects under the tag are removed
        // before the new ones are stored. It runs whatever error the unpin reports.
        ParseObject.unpinAllInBackground(tag, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                // Pins in the background with no callback, so nothing reports whether it
                // succeeded.
                ParseObject.pinAllInBackground(tag, objects);
            }
        });
    }

    /** Downloads the other apps and pins them for the drawer. */
    public static void downloadOtherAppAsync(Context context) {
        // Fetches every Apps row. On failure the earlier pin stays in place.
        ParseQuery.getQuery(Apps.class).findInBackground(new FindCallback<Apps>() {
            @Override
            public void done(List<Apps> list, ParseException e) {
                if (e == null) {
                    repin(Constants.PIN_OTHER_APP_IMAGE, list);
                }
            }
        });
    }

    /**
     * The SearchResult query; with excludeReported it keeps only the results reported fewer than
     * REPORT_COUNT_LIMIT times or never.
     */
    public static ParseQuery<ParseSearchResult> getSearchResultParseQuery(boolean excludeReported) {
        // false gives the plain query with no report filter.
        if (!excludeReported) {
            return ParseQuery.getQuery(ParseSearchResult.class);
        }
        ParseQuery<ParseSearchResult> belowLimit = ParseQuery.getQuery(ParseSearchResult.class);
        // A less-than test, so a count equal to the limit is left out.
        belowLimit.whereLessThan(ParseSearchResult.COLUMN_REPORT_COUNT, Constants.REPORT_COUNT_LIMIT);
        ParseQuery<ParseSearchResult> neverReported = ParseQuery.getQuery(ParseSearchResult.class);
        // Rows that have no report count are brought in by this second query.
        neverReported.whereDoesNotExist(ParseSearchResult.COLUMN_REPORT_COUNT);
        // The OR keeps a row that matches either query.
        return ParseQuery.or(Arrays.asList(belowLimit, neverReported));
    }

    public static boolean contain(String id, JSONArray array) {
        if (array == null) {
            return false;
        }
        for (int i = 0; i < array.length(); i++) {
            // optString gives each element's string form, or "" for a missing one, so a number 5
            // matches the id "5".
            if (array.optString(i).equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Adds the array's strings to list (a new list when null) and returns it. */
    public static List<String> jArrayToList(JSONArray array, List<String> list) {
        // A null list gets a new one. Otherwise the strings are appended to the caller's list,
        // which is also the one returned.
        if (list == null) {
            list = new ArrayList<>();
        }
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /** Reveals the view from its centre, or hides it into its centre. */
    public static void applyCircularRevealAnimation(final View view, final boolean hide) {
        // Below API 21, or on a view not attached to a window, the visibility is set at once. The
        // circular reveal animator needs API 21 and an attached view.
        if (Build.VERSION.SDK_INT < 21 || !ViewCompat.isAttachedToWindow(view)) {
            view.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
            return;
        }
        int cx = view.getWidth() / 2;
        int cy = view.getHeight() / 2;
        // The radius reaches the corners. For a 300×400 view: cx 150, cy 200, radius hypot(150,
        // 200) = 250.
        float radius = (float) Math.hypot(cx, cy);
        // Hiding shrinks the circle from the full radius to 0; showing grows it from 0 to the full
        // radius.
        Animator animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, hide ? radius : 0, hide ? 0 : radius);
        if (hide) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view becomes invisible only when the animation ends, so the shrinking
                    // circle stays visible while it runs.
                    view.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            // The view is made visible before start, so the growing circle can be drawn.
            view.setVisibility(View.VISIBLE);
        }
        animator.start();
    }

    /**
     * Shares (96), sets as wallpaper (97) or downloads (98) the item's image, once the storage
     * permission is granted where the manifest still asks for it (maxSdkVersion 29); MainActivity
     * calls this again when it is.
     */
    public static void doStorageActionWithPermission(final Context context, final int requestCode, final ParseObject item) {
        // Recorded before the permission check, so the item is still known when MainActivity calls
        // again after the permission is granted.
        sPendingStorageObject = item;
        // Below API 23 the permission is granted at install, so the runtime check applies only
        // from API 23 on.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 29 && ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Only an Activity can request the permission. From any other context the method
            // returns without acting.
            if (context instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        // The item must be an ImageResult. The image loads through ImageLoader with its cache, and
        // the action runs in the load callback.
        ImageLoader.getInstance().loadImage(((ImageResult) item).getImageUrl(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                doStorageAction(context, requestCode, item, loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed image load shows a toast and does not run the action.
                Toast.makeText(context, R.string.error_occured, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void doStorageAction(Context context, int requestCode, ParseObject item, Bitmap bitmap) {
        try {
            // Saves into the public Pictures folder. mkdirs also does no harm when the folder
            // already exists.
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            folder.mkdirs();
            // The file is named after the object id, so saving the same item again overwrites its
            // earlier file.
            File file = new File(folder, "image_" + item.getObjectId() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                // JPEG at quality 95.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } finally {
                // The stream is closed even when compress throws.
                out.close();
            }
            // The authority is the package name plus ".fileprovider"; it must match a provider in
            // the manifest whose paths cover this folder.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            if (requestCode == Constants.SHARE_IMAGE_REQUEST_CODE) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                // The read grant lets the receiving app open the content uri.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startChooser(context, share, R.string.share_image);
            } else if (requestCode == Constants.DOWNLOAD_WALLPAPER_REQUEST_CODE) {
                // the system's "set as" picker, whose wallpaper entry sets it
                Intent setAs = new Intent(Intent.ACTION_ATTACH_DATA);
                setAs.setDataAndType(uri, "image/*");
                setAs.putExtra("mimeType", "image/*");
                setAs.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startChooser(context, setAs, R.string.set_as_wallpaper_with);
            } else if (requestCode == Constants.DOWNLOAD_IMAGE_REQUEST_CODE) {
                // The gallery-pick path needs both sIsOpenAsGallery and an Activity context;
                // otherwise the image is only saved.
                if (MainActivity.sIsOpenAsGallery && context instanceof Activity) {
                    // opened to pick an image: hand it to the caller
                    Activity activity = (Activity) context;
                    activity.setResult(Activity.RESULT_OK, new Intent().setDataAndType(uri, "image/jpeg")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    activity.finish();
                } else {
                    // A plain download only saves the file and confirms it with a toast.
                    Toast.makeText(context, R.string.image_saved, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (IOException e) {
            // Writing errors give a toast. A request code other than the three handled here only
            // saves the file.
            Toast.makeText(context, R.string.error_occured, Toast.LENGTH_SHORT).show();
        }
    }

    private static void startChooser(Context context, Intent intent, int titleResId) {
        Intent chooser = Intent.createChooser(intent, context.getString(titleResId));
        // A chooser started from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    public static void openCommentFragment(AppCompatActivity activity, ParseSearchResult result) {
        // Set before the transaction, so the new CommentFragment finds its result when it starts.
        sCurrentClikedResult = result;
        // add keeps the current fragment underneath. The tag and the back-stack name are both the
        // class name, so back removes the comments.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.container, new CommentFragment(), CommentFragment.class.getName())
                .addToBackStack(CommentFragment.class.getName())
                .commit();
    }

    public static void openWebViewFragment(AppCompatActivity activity, String url) {
        // replace swaps out the current fragment; the back stack entry lets back bring it back.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, WebViewFragment.newInstance(url))
                .addToBackStack(null)
                .commit();
    }

    public static BitmapFactory.Options getBitmapOptions(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the size is read into outWidth and outHeight; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /** The largest power of two that keeps the longer side within maxSize. */
    private static int getSampleSize(BitmapFactory.Options bounds, int maxSize) {
        int sampleSize = 1;
        // Integer division. For 4000×3000 with maxSize 1024: 4000/1 and 4000/2 = 2000 are over
        // 1024, 4000/4 = 1000 is not, so the result is 4.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > maxSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static Bitmap getBitmapFromRealPath(Context context, String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Two decodes: one for the bounds, one for the pixels at the reduced sample size.
        options.inSampleSize = getSampleSize(getBitmapOptions(context, path), maxSize);
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap getBitmapFromUri(Context context, Uri uri, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            // The first stream is read only for the bounds. A stream cannot be rewound, so a
            // second one is opened for the pixels.
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = getSampleSize(options, maxSize);
            // inJustDecodeBounds must be reset, or the second decode would return no bitmap.
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException e) {
            // openInputStream's FileNotFoundException is an IOException too, so a missing uri also
            // gives null.
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isValidEmail(String email) {
        // A null or empty address is invalid before the pattern is tried.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }

    public static boolean colorCodeEnabled(Context context) {
        // Colour coding is on unless it was turned off.
        return getPreference(context).getBoolean(PREF_COMMENT_COLOR_CODE, true);
    }

    public static String getCommentDisplayOption(Context context) {
        return getPreference(context).getString(PREF_COMMENT_DISPLAY_OPTION,
                COMMENT_DISPLAY_SINGLE_PAGE + COMMENT_DISPLAY_EXPANDED);
    }

    public static int getCommentMaxLines(Context context) {
        // With nothing stored the limit is Integer.MAX_VALUE, so in practice there is no limit.
        return getPreference(context).getInt(PREF_COMMENT_MAX_LINES, Integer.MAX_VALUE);
    }

    public static boolean isSinglePage(Context context, String displayOption) {
        // A prefix test against the joined option string.
        return displayOption != null && displayOption.startsWith(COMMENT_DISPLAY_SINGLE_PAGE);
    }

    public static boolean isAutoExpand(Context context, String displayOption) {
        // A suffix test against the joined option string.
        return displayOption != null && displayOption.endsWith(COMMENT_DISPLAY_EXPANDED);
    }

    /** The signed-in user's name, else the username. */
    public static String getUsername(Context context) {
        ParseUser user = ParseUser.getCurrentUser();
        // null when there is no current user.
        if (user == null) {
            return null;
        }
        String name = user.getString(Constants.UserProperty.NAME);
        // A missing or empty name falls back to the username.
        return TextUtils.isEmpty(name) ? user.getUsername() : name;
    }
}

/*
 * Sets up the app-wide services when the process starts: Parse with its model subclasses and local
 * datastore, automatic anonymous users, Facebook login and the image loader's caches. sInstance is
 * set first, and every static accessor reads through it. Ad settings and in-app items follow the
 * same pattern: the copy pinned in the local datastore is read at once, then the server's copy
 * replaces it in the background and is pinned for the next start. setAdControl turns a server row
 * into usable fields. initAdManger builds the one AdManager from whatever settings are current
 * when it is called.
 */
package meltevel.com.hundred_in_1;

import meltevel.com.hundred_in_1.Models.AdControl;
import meltevel.com.hundred_in_1.Models.Apps;
import meltevel.com.hundred_in_1.Models.Category;
import meltevel.com.hundred_in_1.Models.Comment;
import meltevel.com.hundred_in_1.Models.Iap;
import meltevel.com.hundred_in_1.Models.ImageToApprove;
import meltevel.com.hundred_in_1.Models.ParseSearchResult;
import meltevel.com.hundred_in_1.Utils.AdManager;
import meltevel.com.hundred_in_1.Utils.Constants;
import meltevel.com.hundred_in_1.Utils.Utility;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HundredIn1Application extends Application {

    /** True once the user picked the grid or list view from the menu. */
    public static boolean sManuallySet = false;
    /** True on a mobile data connection; the lists then keep the grid of thumbnails. */
    public static boolean isMobile = false;
    /**
     * Evaluated once, when the class loads; true on API 17 and below.
     */
    public static boolean api17AndlLower = Build.VERSION.SDK_INT <= 17;
    public static boolean initAdmobBanner = false;

    /**
     * Set in onCreate. The static accessors dereference it, so none may be called before the
     * application object has been created.
     */
    private static HundredIn1Application sInstance;
    /**
     * One Otto bus shared by the whole app.
     */
    private Bus mBus = new Bus();
    private AdControl mAdControl;
    /**
     * Null until initAdManger runs; showInterstitial returns early while it is null.
     */
    private AdManager mAdManager;
    /**
     * Starts empty, so isPremium is false until fetchIapItems has read the items. The list is
     * replaced whole, never changed in place.
     */
    private List<Iap> mIapItems = new ArrayList<>();
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        // The subclasses are registered before Parse.initialize, so that queries on these classes
        // return the model types.
        ParseObject.registerSubclass(AdControl.class);
        ParseObject.registerSubclass(Apps.class);
        ParseObject.registerSubclass(Category.class);
        ParseObject.registerSubclass(Comment.class);
        ParseObject.registerSubclass(Iap.class);
        ParseObject.registerSubclass(ImageToApprove.class);
        ParseObject.registerSubclass(ParseSearchResult.class);
        // enableLocalDataStore is what makes the fromPin queries and the pin and unpin calls in
        // this app work.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
        // With automatic users, getCurrentUser gives an anonymous user before anyone signs in.
        ParseUser.enableAutomaticUser();
        // Needs Parse to be initialised, hence it comes after Parse.initialize.
        ParseFacebookUtils.initialize(this);

        // These options become the defaults for every displayImage or loadImage call that passes
        // none, which covers the category grid and the storage actions.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The memory cache may use 20 percent of the available app memory. The disk cache holds 50
        // × 1024 × 1024 = 52,428,800 bytes.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .memoryCacheSizePercentage(20)
                .diskCacheSize(50 * 1024 * 1024)
                .build());
    }

    public static Context getContext() {
        return sInstance;
    }

    public static Bus getBus() {
        return sInstance.mBus;
    }

    /**
     * The ads settings: the defaults of AdControl's fields until the server's row is in, then
     * that row, with its values copied into the fields.
     */
    public static AdControl getAdControl() {
        // Made lazily with AdControl's default field values when no pinned or server row has been
        // set yet.
        if (sInstance.mAdControl == null) {
            sInstance.mAdControl = new AdControl();
        }
        return sInstance.mAdControl;
    }

    public static AdManager getAdManager() {
        return sInstance.mAdManager;
    }

    /** The enabled in-app items, for the premium dialog and the premium check. */
    public static List<Iap> getIapItems() {
        return sInstance.mIapItems;
    }

    public Tracker getTracker() {
        // Made on first use, so analytics is set up only once something asks for the tracker.
        if (mTracker == null) {
            initializeTracker();
        }
        return mTracker;
    }

    public static void initializeTracker() {
        // Each call makes a new tracker and replaces the stored one.
        sInstance.mTracker = GoogleAnalytics.getInstance(sInstance)
                .newTracker(sInstance.getString(R.string.analytics_tracking_id));
    }

    /**
     * Reads the pinned in-app items at once, then the server's, which are pinned in their place.
     */
    public static void fetchIapItems() {
        try {
            // Runs on the calling thread, so the pinned items are in place before this method
            // returns.
            sInstance.mIapItems = enabledIapQuery().fromPin(Constants.IAP_CONTROL).find();
        } catch (ParseException e) {
            // nothing pinned yet
        }
        enabledIapQuery().findInBackground(new FindCallback<Iap>() {
            @Override
            public void done(List<Iap> list, ParseException e) {
                // On failure the pinned or previous list stays in use.
                if (e == null) {
                    sInstance.mIapItems = list;
                    // Pinned so the next start's synchronous read gets this server list.
                    Utility.repin(Constants.IAP_CONTROL, list);
                }
            }
        });
    }

    private static ParseQuery<Iap> enabledIapQuery() {
        // A fresh query per call, because fromPin turns a query into a local-only one and the
        // server query must not inherit that.
        ParseQuery<Iap> query = ParseQuery.getQuery(Iap.class);
        query.whereEqualTo(Iap.ENABLED, true);
        return query;
    }

    /**
     * Takes the ads settings pinned by an earlier start at once and, when fromServer, the server's
     * row in the background, which is pinned in its place.
     */
    public static void initAdsPreference(boolean fromServer) {
        try {
            // Synchronous, on the calling thread, so the pinned settings are active on return.
            setAdControl(ParseQuery.getQuery(AdControl.class).fromPin(Constants.ADS_CONTROL).getFirst());
        } catch (ParseException e) {
            // nothing pinned yet: the defaults stay
        }
        // With false only the pinned settings are used and nothing is fetched.
        if (fromServer) {
            ParseQuery.getQuery(AdControl.class).getFirstInBackground(new GetCallback<AdControl>() {
                @Override
                public void done(AdControl adControl, ParseException e) {
                    if (e == null) {
                        setAdControl(adControl);
                        // repin takes a list, hence the single-element list.
                        Utility.repin(Constants.ADS_CONTROL, Collections.singletonList(adControl));
                    }
                }
            });
        }
    }

    /** Copies the row's columns into its fields, keeps the defaults of the missing ones. */
    private static void setAdControl(AdControl adControl) {
        if (adControl.has(AdControl.ENABALED))
            adControl.enabled = adControl.isServerEnabled();
        if (adControl.has(AdControl.ADMOB_BANNER_AD))
            adControl.enabledAdMobBannerAd = adControl.isServerEnabledBannerAd();
        if (adControl.has(AdControl.ADMOB_INTERSTITIAL_AD))
            adControl.enabledAdMobInterstitialAD = adControl.isServerEnabledInterstiatialAd();
        if (adControl.has(AdControl.MOPUB_BANNER_AD))
            adControl.enabledMopubBannerAd = adControl.isMopubEnabledBannerAd();
        if (adControl.has(AdControl.MOPUB_INTERSTITIAL_AD))
            adControl.enabledMopubInterstitialAD = adControl.isMopubEnabledInterstiatialAd();
        if (adControl.has(AdControl.TIMER_BASED_INTERSTITIAL_AD))
            adControl.enabledTimerBasedInterstialAds = adControl.isTimerBasedInterstialAdsEnabled();
        // The gap goes through its setter rather than a direct field write like the others.
        if (adControl.has(AdControl.INTERSTITIAL_AD_GAP))
            adControl.setInterstitialAdGap(adControl.getInterstialGap());
        if (adControl.has(AdControl.SLIDE_AD_GAP))
            adControl.slideAdGap = adControl.getSlideAdGap();
        if (adControl.has(AdControl.DONATION_LINK))
            adControl.donationLink = adControl.getDonationLink();
        if (adControl.has(AdControl.PRIVACY_POLICY_LINK))
            adControl.privacyPolicyLink = adControl.getPrivacyPolicyLink();
        if (adControl.has(AdControl.TERMS_AND_CONDITION_LINK))
            adControl.termsAndConditionsLink = adControl.getTermsAndConditionsLink();
        // The four unit ids are copied whether or not their columns exist, unlike the guarded
        // fields above.
        adControl.adMobBannerID = adControl.getAdmobBannerAdId();
        adControl.adMobInterstitialID = adControl.getAdmobInterstitialAdId();
        adControl.mopubBannerID = adControl.getMopubBannerAdId();
        adControl.mopubInterstitialID = adControl.getMopubInterstitialAdId();
        // From here getAdControl returns this row instead of the defaults.
        sInstance.mAdControl = adControl;
        if (sInstance.mAdManager != null) {
            // Only the gap reaches an AdManager that already exists. Its unit ids were fixed when
            // it was built and do not change here.
            sInstance.mAdManager.setAdGapInSec(adControl.getInterstitialAdGap());
        }
    }

    /** Makes the one AdManager from the ads settings' unit ids and interstitial gap. */
    public static void initAdManger() {
        // Only the first call builds the manager; later calls change nothing.
        if (sInstance.mAdManager == null) {
            AdControl adControl = getAdControl();
            // Takes the unit ids from the current settings, so initAdsPreference should run first
            // for the pinned ids to be used.
            sInstance.mAdManager = new AdManager(sInstance, adControl.adMobBannerID, adControl.adMobInterstitialID,
                    adControl.mopubBannerID, adControl.mopubInterstitialID);
            sInstance.mAdManager.setAdGapInSec(adControl.getInterstitialAdGap());
        }
    }
}

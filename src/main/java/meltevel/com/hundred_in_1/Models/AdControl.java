/*
 * Maps the Parse class "AdsNew", a server row of ad and app settings, onto typed getters. Most
 * getters read a column named by one of the static key constants, so they only show server values
 * once the object has been fetched. The public fields beside them hold local defaults: AdMob on,
 * MoPub and Appodeal off, an interstitial gap of 60 and a slide gap of 10. isEnabled and the
 * interstitial-gap accessors use those fields, while the info-dialog getters fall back to a
 * default text or the local heading when the server value is empty.
 */
package meltevel.com.hundred_in_1.Models;

import android.text.TextUtils;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("AdsNew")
public class AdControl extends ParseObject {
    /**
     * Column names in the "AdsNew" class. Each getter passes one of these to ParseObject, so
     * changing a value here changes which server column is read.
     */
    public static String ENABALED = "Enable";
    public static String ADMOB_BANNER_AD = "Admob_Banner";
    public static String ADMOB_INTERSTITIAL_AD = "Admob_Interstitial";
    public static String MOPUB_BANNER_AD = "Mopub_Banner";
    public static String MOPUB_INTERSTITIAL_AD = "Mopub_Interstitial";
    public static String INTERSTITIAL_AD_GAP = "AdFrequency";
    public static String DONATION_LINK = "DonationLink";
    public static String AD_MOB_BANNER_ID = "Ad_Mob_BannerID";
    public static String AD_MOB_INTERSTIAL_ID = "Ad_Mob_InterstitialID";
    public static String MOPUB_BANNER_ID = "Mopub_BannerID";
    public static String MOPUB_INTERSTIAL_ID = "Mopub_InterstitialID";
    public static String APPODEAL_BANNER_AD = "Appodeal_Banner";
    public static String APPODEAL_INTERSTITIAL_AD = "Appodeal_Interstitial";
    public static String TIMER_BASED_INTERSTITIAL_AD = "timer_based_Interstitial";
    public static String PRIVACY_POLICY_LINK = "PrivacyPolicyLink";
    public static String TERMS_AND_CONDITION_LINK = "TermsAndConditionsLink";
    public static String SLIDE_AD_GAP = "SlideAdGap";
    public static String INFO_DIALOG_VERSION = "infoDialogVersion";
    public static String INFO_DIALOG_CONTENT = "infoDialogContent";
    public static String INFO_DIALOG_HEADING = "infoDialogHeading";
    /**
     * Returned by getServerInfoContent when the server content is null or empty.
     */
    private static final String DEFAULT_INFO_CONTENT = "Rate Us on Play store";
    public static final String VERSION_CODE = "versionCode";
    /**
     * Local state only: no shown code puts these fields into the Parse object, so saving does not
     * write them and fetching does not fill them.
     */
    public boolean enabled = Boolean.TRUE;
    public boolean enabledMopubBannerAd = false;
    public boolean enabledMopubInterstitialAD = false;
    public boolean enabledAdMobBannerAd = Boolean.TRUE;
    public boolean enabledAdMobInterstitialAD = Boolean.TRUE;
    public boolean enabledAppodealBannerAd = Boolean.FALSE;
    public boolean enabledAppodealInterstitialAD = Boolean.FALSE;
    public boolean enabledTimerBasedInterstialAds = false;
    /**
     * Read and written through getInterstitialAdGap and setInterstitialAdGap. The server's
     * AdFrequency value is a separate read through getInterstialGap.
     */
    public long interstitialAdGap = 60;
    public String donationLink = "http://donate.example/at/SupportApp";
    public String adMobBannerID = null;
    public String adMobInterstitialID = null;
    public String mopubBannerID = null;
    public String mopubInterstitialID = null;
    public String privacyPolicyLink = "http://www.appstudio.example/bc_privacyPolicy.html";
    public String termsAndConditionsLink = "http://www.appstudio.example/bc_term.html";
    public int slideAdGap = 10;
    public int infoVersion = -1;
    public String infoContent = "";
    /**
     * Fallback returned by getServerInfoHeading when the column is empty, so reassigning this
     * field changes that fallback.
     */
    public String infoHeading = "Info";

    /**
     * Parse builds subclasses through a public no-argument constructor. enabled is already true
     * from its initializer, so this assignment only repeats it.
     */
    public AdControl() {
        enabled = Boolean.TRUE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Reads the Enable column. ParseObject.getBoolean yields false when the column is missing, so
     * an unfetched row reads as disabled, unlike isEnabled, which returns the local field.
     */
    public boolean isServerEnabled() {
        return getBoolean(ENABALED);
    }

    public boolean isServerEnabledBannerAd() {
        return getBoolean(ADMOB_BANNER_AD);
    }

    public boolean isServerEnabledInterstiatialAd() {
        return getBoolean(ADMOB_INTERSTITIAL_AD);
    }

    public boolean isMopubEnabledBannerAd() {
        return getBoolean(MOPUB_BANNER_AD);
    }

    public boolean isMopubEnabledInterstiatialAd() {
        return getBoolean(MOPUB_INTERSTITIAL_AD);
    }

    /**
     * Server value from AdFrequency, which is 0 when absent. This differs from
     * getInterstitialAdGap, which returns the local field that defaults to 60.
     */
    public long getInterstialGap() {
        return getLong(INTERSTITIAL_AD_GAP);
    }

    public String getDonationLink() {
        return getString(DONATION_LINK);
    }

    public String getAdmobBannerAdId() {
        return getString(AD_MOB_BANNER_ID);
    }

    public String getAdmobInterstitialAdId() {
        return getString(AD_MOB_INTERSTIAL_ID);
    }

    public String getMopubBannerAdId() {
        return getString(MOPUB_BANNER_ID);
    }

    public String getMopubInterstitialAdId() {
        return getString(MOPUB_INTERSTIAL_ID);
    }

    public boolean isAppodealEnabledBannerAd() {
        return getBoolean(APPODEAL_BANNER_AD);
    }

    public boolean isAppodealEnabledInterstiatialAd() {
        return getBoolean(APPODEAL_INTERSTITIAL_AD);
    }

    public boolean isTimerBasedInterstialAdsEnabled() {
        return getBoolean(TIMER_BASED_INTERSTITIAL_AD);
    }

    public long getInterstitialAdGap() {
        return interstitialAdGap;
    }

    public void setInterstitialAdGap(long interstitialAdGap) {
        this.interstitialAdGap = interstitialAdGap;
    }

    public String getPrivacyPolicyLink() {
        return getString(PRIVACY_POLICY_LINK);
    }

    public String getTermsAndConditionsLink() {
        return getString(TERMS_AND_CONDITION_LINK);
    }

    /**
     * A missing SlideAdGap column gives 0 from getInt, not the local slideAdGap of 10.
     */
    public int getSlideAdGap() {
        return getInt(SLIDE_AD_GAP);
    }

    /**
     * The info-dialog version as stored on the server, or 0 when the column is missing.
     */
    public int getServerInfoVersion() {
        return getInt(INFO_DIALOG_VERSION);
    }

    /**
     * Null or empty content is replaced by DEFAULT_INFO_CONTENT, so callers always get a non-empty
     * string.
     */
    public String getServerInfoContent() {
        String infoDialogContent = getString(INFO_DIALOG_CONTENT);
        if (TextUtils.isEmpty(infoDialogContent)) {
            infoDialogContent = DEFAULT_INFO_CONTENT;
        }
        return infoDialogContent;
    }

    /**
     * Same fallback pattern as the content, but the default is the mutable infoHeading field,
     * which is "Info" unless reassigned.
     */
    public String getServerInfoHeading() {
        String infoDialogHeading = getString(INFO_DIALOG_HEADING);
        if(TextUtils.isEmpty(infoDialogHeading)){
            infoDialogHeading = infoHeading;
        }
        return infoDialogHeading;
    }
}

/*
 * Creates and holds the AdMob and MoPub ad objects for one context and decides when an
 * interstitial may be shown. The constructor stores the four ad unit IDs and immediately starts
 * loading the AdMob interstitial and both bottom banners, while the MoPub interstitial is built
 * only when initMopubInterstitial is called with an Activity; a null ID is swapped for a
 * placeholder when its ad is set up. Banner listeners keep the two loaded flags current, and the
 * interstitial listeners stamp the static prevAdTime whenever an interstitial finishes, is
 * dismissed or closed, or sends the user out of the app. shouldDisplayAds reports whether at least
 * the configured gap of 20 seconds has passed since that stamp.
 */
package meltevel.com.hundred_in_1.Utils;

import meltevel.com.hundred_in_1.HundredIn1Application;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

public class AdManager
{
    public static int ADMOB_BANEER = 1000;
    public static int swipeCount = 0;
    /**
     * Static, so the last-ad timestamp is shared by every AdManager instance; starting at 0 makes
     * the first shouldDisplayAds call return true, because the elapsed time is then the whole
     * epoch.
     */
    public static long prevAdTime = 0;
    /**
     * Set by the banner listeners: true after a successful load and false after a failure; it
     * stays false until the first callback arrives.
     */
    public Boolean mBannerAdLoaded = false;
    public Boolean mMopubBannerAdLoaded = false;
    private InterstitialAd interstitial;
    private MoPubInterstitial mopubInterstitial;
    private Long adGapInSec;
    private AdView mBottomAdView;
    private MoPubView mMopubBottomView;
    private Context mContext;
    private MoPubInterstitial.InterstitialAdListener listener = new MoPubInterstitial.InterstitialAdListener()
    {
        @Override
        public void onInterstitialLoaded(final MoPubInterstitial moPubInterstitial)
        {
            Log.e("error", "here");
        }

        @Override
        public void onInterstitialFailed(final MoPubInterstitial moPubInterstitial, final MoPubErrorCode moPubErrorCode)
        {
            Log.e("error", "here1");
        }

        @Override
        public void onInterstitialShown(final MoPubInterstitial moPubInterstitial)
        {
            Log.e("error", "here2");
        }

        @Override
        public void onInterstitialClicked(final MoPubInterstitial moPubInterstitial)
        {

        }

        @Override
        public void onInterstitialFinished(MoPubInterstitial interstitial)
        {
            // Restarting the gap here measures the wait from the moment the interstitial stopped.
            prevAdTime = System.currentTimeMillis();
        }

        @Override
        public void onInterstitialDismissed(final MoPubInterstitial moPubInterstitial)
        {
            // This listener is attached only in initMopubInterstitial, so the MoPub interstitial
            // exists by the time it is dismissed; loading right away prepares the next one.
            getMopubInterstitial().load();

            prevAdTime = System.currentTimeMillis();
            Utility.showBuyAppSnackbar(mContext);
        }
    };
    private String mBannerID,mInterstitialID,mMopubBannerID,mMopubInterstitialID;

    public AdManager(Context context, String bannerAd, String interstitual,String mopubBannerAd,String mopubInterstitial)
    {
        mBannerID = bannerAd;
        mInterstitialID = interstitual;
        mMopubBannerID = mopubBannerAd;
        mMopubInterstitialID = mopubInterstitial;
        mContext = context;
        // adListener is a field initializer, and field initializers run before the constructor
        // body even though its declaration appears later in the class, so it is already set when
        // the interstitial receives it.
        initallizeAdmobInterstitial(context);
        initializeBottomBannerAd(context);
    }

    private void initallizeAdmobInterstitial(Context context)
    {
        // The gap is fixed at 20 seconds at construction; setAdGapInSec can change it later for
        // shouldDisplayAds.
        setAdGapInSec(20l);
        setInterstitial(new InterstitialAd(context));

        if (mInterstitialID == null)
            mInterstitialID = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
        getInterstitial().setAdUnitId(mInterstitialID);
        getInterstitial().setAdListener(adListener);
        AdRequest adRequest = new AdRequest.Builder().build();
        getInterstitial().loadAd(adRequest);
    }

    /**
     * Takes an Activity, unlike the constructor, because MoPubInterstitial is built from one;
     * getMopubInterstitial returns null until this has run.
     */
    public void initMopubInterstitial(Activity activity)
    {
        if (mMopubInterstitialID == null)
        {
            mMopubInterstitialID = "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID";
        }
        setMopubInterstitial(new MoPubInterstitial(activity, mMopubInterstitialID));
        // Testing mode is switched on for every MoPub interstitial built here.
        getMopubInterstitial().setTesting(true);
        getMopubInterstitial().setInterstitialAdListener(listener);
        // Load the interstitial.
        getMopubInterstitial().load();
    }

    private void initializeBottomBannerAd(Context context)
    {
        // The application flag is set only when a connection exists, but the banners below are
        // created and asked to load either way.
        if(Utility.isConnectedToInternet(context))
        {
            HundredIn1Application.initAdmobBanner = true;
        }
        Log.e("error","------------------------------- Initializing admob Banner");
            // Both banner views are built from the stored context rather than the parameter; when
            // called from the constructor these are the same object.
            setMopubBottomAdView(new MoPubView(mContext));
            setBottomAdView(new AdView(mContext));
            getBottomAdView().setAdSize(AdSize.SMART_BANNER);

            if (mMopubBannerID == null)
                mMopubBannerID = "YOUR_MOPUB_BANNER_AD_UNIT_ID";
            getMopubBottomAdView().setAdUnitId(mMopubBannerID);
            getMopubBottomAdView().loadAd();
            getMopubBottomAdView().setBannerAdListener(new MoPubView.BannerAdListener()
            {
                @Override
                public void onBannerLoaded(MoPubView moPubView)
                {
                    mMopubBannerAdLoaded = true;
                }

                @Override
                public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode)
                {
                    mMopubBannerAdLoaded = false;
                }

                @Override
                public void onBannerClicked(MoPubView moPubView)
                {

                }

                @Override
                public void onBannerExpanded(MoPubView moPubView)
                {

                }

                @Override
                public void onBannerCollapsed(MoPubView moPubView)
                {

                }
            });
            if (mBannerID == null)
                mBannerID = "YOUR_ADMOB_BANNER_AD_UNIT_ID";
            getBottomAdView().setId(ADMOB_BANEER);
            getBottomAdView().setAdUnitId(mBannerID);
            getBottomAdView().loadAd(createBannerAdRequest());

            getBottomAdView().setAdListener(new AdListener()
            {
                @Override
                public void onAdFailedToLoad(int i)
                {
                    // Code to be executed when an ad request fails.
                    mBannerAdLoaded = false;
                }

                @Override
                public void onAdLoaded()
                {
                    mBannerAdLoaded = true;
                }
            });
    }

    public Boolean shouldDisplayAds(boolean makeLog)
    {
        Boolean adEnabled = false;
        long newAdTime = System.currentTimeMillis();
        // Integer division truncates to whole seconds: with the 20-second gap, 19.9 s elapsed
        // gives 19 and returns false, while 20.0 s gives 20 and returns true.
        long adResultTime = (newAdTime - prevAdTime) / 1000;
        Long adgapInsec = getAdGapInSec();
        Log.e("error","ad result time  and ad gap in sec are  : " + adResultTime + " " + adgapInsec);
        if (adResultTime >= adgapInsec)
        {
            adEnabled = true;
        }
        return adEnabled;
    }
    public InterstitialAd getInterstitial()
    {
        return interstitial;
    }

    public void setInterstitial(InterstitialAd mInterstitial)
    {
        this.interstitial = mInterstitial;
    }

    public MoPubInterstitial getMopubInterstitial() {
        return mopubInterstitial;
    }

    public void setMopubInterstitial(MoPubInterstitial mInterstitial) {
        this.mopubInterstitial = mInterstitial;
    }

    public Long getAdGapInSec()
    {
        return adGapInSec;
    }

    public void setAdGapInSec(Long adGapInSec)
    {
        this.adGapInSec = adGapInSec;
    }

    public AdView getBottomAdView()
    {
        return mBottomAdView;
    }

    public void setBottomAdView(AdView mBottomAdView)
    {
        this.mBottomAdView = mBottomAdView;
    }

    public MoPubView getMopubBottomAdView()
    {
        return mMopubBottomView;
    }

    public void setMopubBottomAdView(MoPubView mMopubAdView)
    {
        this.mMopubBottomView = mMopubAdView;
    }
    public String getBannerID()
    {
        return mBannerID;
    }

    /**
     * Changing an ID after construction reloads nothing, because the banner and the interstitial
     * were already given their IDs in the constructor.
     */
    public void setBannerID(String mBannerID)
    {
        this.mBannerID = mBannerID;
    }

    public String getInterstitialID()
    {
        return mInterstitialID;
    }

    public void setInterstitialID(String mInterstitialID)
    {
        this.mInterstitialID = mInterstitialID;
    }

    AdListener adListener = new AdListener()
    {
        @Override
        public void onAdLoaded()
        {
        }

        @Override
        public void onAdFailedToLoad(int errorCode)
        {
        }

        @Override
        public void onAdOpened()
        {
        }

        @Override
        public void onAdClosed()
        {
            // Ad closed: load the next one.
            getInterstitial().loadAd(new AdRequest.Builder().build());

            // Stamping the close time starts the gap, so shouldDisplayAds stays false for the next
            // 20 seconds.
            prevAdTime = System.currentTimeMillis();
            Utility.showBuyAppSnackbar(mContext);

        }

        @Override
        public void onAdLeftApplication()
        {
            // Ad left app methods.
            prevAdTime = System.currentTimeMillis();
            // Leaving the app through an ad restarts the gap the same way a close does.
            Utility.showBuyAppSnackbar(mContext);
        }
    };
    /**
     * A plain request with no targeting or test-device settings, built fresh for each banner load.
     */
    public AdRequest createBannerAdRequest()
    {
        return new AdRequest.Builder().build();
    }
}

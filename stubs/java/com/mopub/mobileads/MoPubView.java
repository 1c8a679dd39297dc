// Stand-in for MoPub's banner view (no ad service here): a plain dark blue bar with the word "Ad";
// loadAd reports onBannerLoaded to the listener, posted on the main thread.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Unlike MoPub's banner, which fetches an ad for its unit id, this stub fetches nothing: the id
 * only reaches a log line and loadAd never fails.
 */
public class MoPubView extends TextView {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private BannerAdListener mBannerAdListener;
    private String mAdUnitId;

    public MoPubView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x1A, 0x23, 0x7E));
        setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mBannerAdListener = listener;
    }

    public void loadAd() {
        Log.i("MoPubView", "loading stand-in banner " + mAdUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mBannerAdListener != null) {
                    mBannerAdListener.onBannerLoaded(MoPubView.this);
                }
            }
        });
    }
}

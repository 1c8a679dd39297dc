// Stand-in for Play Store billing (no store here): every purchase answers unpaid. Only test code in this
// package may put a purchase time into sPurchaseTimes; this class never writes it.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class InAppBilling {
    public interface PurchaseListener {
        void onPurchaseFinished(String sku, boolean paid);
    }

    static final Map<String, Long> sPurchaseTimes = new HashMap<String, Long>();

    public static void purchase(Activity activity, final String sku, final PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(sku, false);
            }
        });
    }

    public static long getPurchaseTime(String sku) {
        Long time = sPurchaseTimes.get(sku);
        return time == null ? 0 : time;
    }
}

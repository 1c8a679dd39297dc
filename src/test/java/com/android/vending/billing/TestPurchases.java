package com.android.vending.billing;

/** Test side of the billing stand-in: records a purchase, as only tests may, and clears them. */
public class TestPurchases {

    public static void buy(String sku, long time) {
        InAppBilling.sPurchaseTimes.put(sku, time);
    }

    public static void clear() {
        InAppBilling.sPurchaseTimes.clear();
    }
}

package com.android.vending.billing;

/** Test code only: records an in-app item as bought at the given time, and forgets all purchases. */
public class TestPurchases {

    public static void buy(String sku, long time) {
        InAppBilling.sPurchaseTimes.put(sku, time);
    }

    public static void clear() {
        InAppBilling.sPurchaseTimes.clear();
    }
}

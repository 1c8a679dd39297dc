/*
 * Read-only view of a Parse "Iap" row describing an in-app purchase: whether it is enabled, its
 * SKU, its cost text and its duration, each read from the matching column.
 */
package meltevel.com.hundred_in_1.Models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Iap")
public class Iap extends ParseObject {

    public static String ENABLED = "enabled";
    public static String SKU = "sku";
    public static String PACKAGE = "package";
    public static String COST = "cost";
    public static String DURATION = "duration";

    public boolean isEnabled() {
        return getBoolean(ENABLED);
    }

    public String getSKU() {
        return getString(SKU);
    }

    public String getCOST() {
        return getString(COST);
    }

    /**
     * Boxes the result of getInt, so a missing duration comes back as 0 and never as null.
     */
    public Integer getDURATION() {
        return getInt(DURATION);
    }
}

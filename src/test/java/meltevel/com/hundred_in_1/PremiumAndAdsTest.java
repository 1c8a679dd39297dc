/*
 * Tests how purchases and ads shape the app: the premium dialog's items, the banner, interstitials
 * and their pacing, and what a current or lapsed subscription changes. Purchases come from
 * TestPurchases and are cleared after each test. Interstitials are counted from log entries tagged
 * InterstitialAd. Most tests start through startWithAdsSettings, which waits until the ads
 * settings object has an object id and three in-app items are pinned locally, so the assertions
 * run against the server's settings rather than defaults. AdManager's static prevAdTime carries
 * the interstitial timing across screens within one test.
 */
package meltevel.com.hundred_in_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.TestPurchases;
import com.google.android.gms.ads.AdView;
import com.parse.ParseQuery;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Fragment.IapDialogFragment;
import meltevel.com.hundred_in_1.Models.Iap;
import meltevel.com.hundred_in_1.Utils.AdManager;
import meltevel.com.hundred_in_1.Utils.Constants;
import meltevel.com.hundred_in_1.Utils.Utility;

/** Premium and ads; the seed has ads on, AdFrequency 20 s and SlideAdGap 3. */
public class PremiumAndAdsTest extends AppTest {

    @After
    public void forgetPurchases() {
        // Clearing the purchases stops one test's purchase from making the next test start as
        // premium.
        TestPurchases.clear();
    }

    /** The interstitials the AdMob stand-in has shown. */
    private static int interstitials() {
        // This counts every entry under the tag; the tests treat one entry as one interstitial
        // shown.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    /** Starts the app and waits until the ads settings and the in-app items are in and kept. */
    private static MainActivity startWithAdsSettings() throws Exception {
        MainActivity main = startApp();
        // Both conditions are needed: the settings object and the three pinned items load
        // separately. The item count is read from the local pin, not the server.
        waitFor("the ads settings and in-app items", () -> HundredIn1Application.getAdControl().getObjectId() != null
                && ParseQuery.getQuery(Iap.class).fromPin(Constants.IAP_CONTROL).count() == 3);
        return main;
    }

    private static RecyclerView trending(MainActivity main) throws Exception {
        // At least eight rows are waited for, so the first item exists and the viewer has further
        // images to swipe to.
        waitFor("the trending images", () -> main.findViewById(R.id.searchItem_rv) != null
                && ((RecyclerView) main.findViewById(R.id.searchItem_rv)).getAdapter().getItemCount() >= 8);
        return main.findViewById(R.id.searchItem_rv);
    }

    /** Taps the first trending image and returns the viewer's pager. */
    private static ViewPager openViewer(MainActivity main) throws Exception {
        itemAt(trending(main), 0).performClick();
        // Idling runs the click's posted work, so the pager exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.pager);
    }

    private static void swipe(ViewPager pager, int times) {
        for (int i = 0; i < times; i++) {
            // The pager moves one page at a time, so each step counts as a separate swipe. The
            // looper is idled once afterwards to run what the page changes posted.
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static IapDialogFragment iapDialog(MainActivity main) {
        // Idling first applies any pending show or dismiss, so a dialog that was just dismissed is
        // not still found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (IapDialogFragment) main.getSupportFragmentManager().findFragmentByTag("iap");
    }

    private static boolean banner(MainActivity main) {
        ViewGroup container = main.findViewById(R.id.banner_container);
        // A banner counts only when the container holds exactly one child and that child is an
        // AdView.
        return container.getChildCount() == 1 && container.getChildAt(0) instanceof AdView;
    }

    @Test
    public void thePremiumItemListsTheServersItemsAndBuyingStaysUnpaid() throws Exception {
        MainActivity main = startWithAdsSettings();
        main.mDrawerResult.setSelection(MainActivity.DRAWER_PREMIUM, true);
        IapDialogFragment dialog = iapDialog(main);
        RecyclerView items = dialog.getDialog().findViewById(R.id.couponRecycleView);
        String[] months = texts(items, R.id.txtMonths).split(", ");
        String[] costs = texts(items, R.id.txtCost).split(", ");
        // Sorting makes the check independent of the order the server returns the items. As
        // strings, "12 Months" sorts before "6 Months".
        Arrays.sort(months);
        Arrays.sort(costs);
        assertEquals("[1 Months, 12 Months, 6 Months]", Arrays.toString(months));
        assertEquals("[$0.99, $3.99, $5.99]", Arrays.toString(costs));

        // The billing answers without a completed purchase, so premium stays off and the banner
        // stays.
        itemAt(items, 0).performClick();
        waitFor("the billing's answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(Utility.isPremium());
        assertTrue(banner(main));

        // Both the back key and the cross close the dialog; it is reopened from the drawer between
        // the two checks.
        dialog.getDialog().onBackPressed();
        assertNull(iapDialog(main));
        main.mDrawerResult.setSelection(MainActivity.DRAWER_PREMIUM, true);
        iapDialog(main).getDialog().findViewById(R.id.image_cross).performClick();
        assertNull(iapDialog(main));
    }

    @Test
    public void withAdsOnTheBannerShowsAndAnInterstitialIsFollowedByTheBuySnackbar() throws Exception {
        MainActivity main = startWithAdsSettings();
        assertTrue(banner(main));
        openViewer(main);
        // Opening the viewer shows the first interstitial, and the buy snackbar follows it.
        waitFor("the buy snackbar", () -> main.findViewById(R.id.snackbar_text) != null);
        assertEquals(1, interstitials());
        assertEquals(main.getString(R.string.buy_app_snackbar),
                ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());

        // The snackbar's action opens the premium dialog.
        main.findViewById(R.id.snackbar_action).performClick();
        IapDialogFragment dialog = iapDialog(main);
        assertTrue(dialog.getDialog().isShowing());
        dialog.getDialog().findViewById(R.id.image_cross).performClick();

        // with the settings' Admob_Banner off, as Mopub_Banner is, no banner shows
        HundredIn1Application.getAdControl().enabledAdMobBannerAd = false;
        // A fresh activity reads the changed flag when it is created. The old activity keeps the
        // banner it already added.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, ((ViewGroup) again.findViewById(R.id.banner_container)).getChildCount());
    }

    @Test
    public void interstitialsKeepTheServersTimeAndSwipeGaps() throws Exception {
        MainActivity main = startWithAdsSettings();
        openViewer(main);
        waitFor("the first interstitial", () -> interstitials() == 1);
        // Going back and reopening the viewer within the 20 s frequency must not show a second
        // interstitial.
        main.onBackPressed();
        ViewPager pager = openViewer(main);
        assertEquals("a second one within AdFrequency's 20 s", 1, interstitials());

        // Moving prevAdTime back 20 000 ms makes the last interstitial look 20 s old, so only the
        // swipe gap can still hold the next one back.
        AdManager.prevAdTime -= 20000;
        swipe(pager, 3);
        assertEquals("after SlideAdGap's 3 swipes", 1, interstitials());
        swipe(pager, 1);
        waitFor("the interstitial after the fourth swipe", () -> interstitials() == 2);
    }

    @Test
    public void premiumRemovesTheAdsAndGivesTheListLayoutWhileItsMonthsLast() throws Exception {
        // A six-month item bought now is still running throughout this test.
        TestPurchases.buy("premium_6_months", System.currentTimeMillis());
        startWithAdsSettings();
        // The shadow's network is set to a connected Wi-Fi network before the second start, so
        // that start sees an active connection.
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The first start only waited for the settings and items to be stored; this start begins
        // with them already in place.
        MainActivity main = startApp();
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.banner_container)).getChildCount());
        assertTrue(trending(main).getLayoutManager() instanceof LinearLayoutManager);
        ViewPager pager = openViewer(main);
        swipe(pager, 5);
        // All five swipes landed on new pages without any interstitial or buy snackbar.
        assertEquals(5, pager.getCurrentItem());
        assertEquals(0, interstitials());
        assertNull(main.findViewById(R.id.snackbar_text));

        TestPurchases.clear();
        // The one-month item is dated 32 days back, that is 32 × 24 × 3600 × 1000 = 2 764 800 000
        // ms, which is past its month, so the app treats it as lapsed.
        TestPurchases.buy("premium_1_month", System.currentTimeMillis() - 32L * 24 * 3600 * 1000);
        main = startApp();
        assertTrue(banner(main));
        assertTrue(trending(main).getLayoutManager() instanceof StaggeredGridLayoutManager);
    }
}

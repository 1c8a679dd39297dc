/*
 * Checks rules in Utility and HundredIn1Application against the app's backend under Robolectric,
 * from feeds, categories and search filtering to premium expiry, input checks and ads. Several
 * tests imitate a new process by resetting a static or application field through
 * ReflectionHelpers. What is then read back must come from preferences or the local datastore.
 * Purchases go through TestPurchases and are cleared after every test.
 */
package meltevel.com.hundred_in_1.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.vending.billing.TestPurchases;
import com.google.android.gms.ads.InterstitialAd;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.AppTest;
import meltevel.com.hundred_in_1.HundredIn1Application;
import meltevel.com.hundred_in_1.Models.AdControl;
import meltevel.com.hundred_in_1.Models.Category;
import meltevel.com.hundred_in_1.Models.ParseSearchResult;
import meltevel.com.hundred_in_1.R;

/** The rules of Utility and HundredIn1Application that the screens rest on. */
public class UtilityTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearPurchases() {
        // Clearing after each test keeps a purchase made in one test from making later tests
        // premium.
        TestPurchases.clear();
    }

    @Test
    public void theFeedStoresThisVersionsEndDateAndTellsOfVersion12() throws Exception {
        assertEquals(0, Utility.getCurrentVersionEndDate(app));
        // A one-element array lets the anonymous callback pass its result out, since a captured
        // local must be effectively final; null means no answer yet.
        final Boolean[] update = new Boolean[1];
        new UpdateAvailableAsyncTask(new UpdateAvailableAsyncTask.AsyncResult() {
            @Override
            public void onResult(Boolean jsonResponse, UpdateAvailableAsyncTask.CallBackData backData) {
                update[0] = jsonResponse;
            }
        }, app).execute(app.getString(R.string.update_feed_url));
        waitFor("the update feed", () -> update[0] != null);
        assertTrue(update[0]);
        // The end date counts from midnight in Asia/Kolkata, which is 5 hours 30 minutes ahead of
        // UTC, so the stored value is 19,800,000 ms less than the same day's UTC midnight.
        assertEquals(LocalDate.of(2099, 12, 31).atStartOfDay(ZoneId.of("Asia/Kolkata")).toInstant().toEpochMilli(),
                Utility.getCurrentVersionEndDate(app));
    }

    @Test
    public void categoriesAreLocalUntilDownloadedThenThePinnedOnesAfterARestart() throws Exception {
        Utility.createLocalCategories(app);
        Map<Integer, Category> local = Utility.getCategoryMap(app);
        // Keys 1, 2 and 3 must come out in this order, since the list comparison checks order as
        // well as content.
        assertEquals(Arrays.asList(1, 2, 3), new ArrayList<>(local.keySet()));
        assertEquals("Shapes", local.get(2).getCategoryName());
        assertNull(local.get(1).getObjectId());

        Utility.downloadCategoryAsync(app);
        final ParseQuery<Category> pinned = ParseQuery.getQuery(Category.class).fromPin(Constants.PIN_CATEGORY_IMAGE);
        waitFor("the pinned categories", () -> Utility.getCategoryMap(app).get(1).getObjectId() != null
                && pinned.count() == Utility.getCategoryMap(app).size());
        // A second createLocalCategories keeps the downloaded entries rather than replacing them
        // with local ones.
        Utility.createLocalCategories(app);
        assertNotNull(Utility.getCategoryMap(app).get(3).getObjectId());

        // a new process: the map is empty again, the preferences and the local datastore stay
        ReflectionHelpers.setStaticField(Utility.class, "sCategoryMap", new LinkedHashMap<>());
        // With the static map emptied, objectIds can only come from what the download left in
        // preferences and the pin.
        Utility.createLocalCategories(app);
        Map<Integer, Category> restarted = Utility.getCategoryMap(app);
        assertNotNull(restarted.get(1).getObjectId());
        assertEquals("Colours", restarted.get(3).getCategoryName());
    }

    @Test
    public void theSearchQueryLeavesOutResultsReportedTooOften() throws Exception {
        // A per-run category id keeps these rows apart from rows left by other runs on the shared
        // backend.
        int categoryId = 9000 + (int) (System.nanoTime() % 1000000);
        List<ParseSearchResult> rows = new ArrayList<>();
        // Counts run from -1, a row with no report-count column at all, through REPORT_COUNT_LIMIT
        // + 1.
        for (int count = -1; count <= Constants.REPORT_COUNT_LIMIT + 1; count++) {
            ParseSearchResult row = ParseObject.create(ParseSearchResult.class);
            row.put(ParseSearchResult.COLUMN_CATEGORY_ID, categoryId);
            row.put(ParseSearchResult.COLUMN_IMAGE_TITLE, "reported " + count);
            if (count >= 0) {
                row.put(ParseSearchResult.COLUMN_REPORT_COUNT, count);
            }
            rows.add(row);
        }
        ParseObject.saveAll(rows);
        // The TreeSet sorts titles so the find order does not matter; reported -1 sorts first
        // because '-' comes before '0'.
        TreeSet<String> titles = new TreeSet<>();
        for (ParseSearchResult row : Utility.getSearchResultParseQuery(true)
                .whereEqualTo(ParseSearchResult.COLUMN_CATEGORY_ID, categoryId).find()) {
            titles.add(row.getString(ParseSearchResult.COLUMN_IMAGE_TITLE));
        }
        // The row with no count is kept, and every row counted above 4 is left out.
        assertEquals("[reported -1, reported 0, reported 1, reported 2, reported 3, reported 4]", titles.toString());
        ParseObject.deleteAll(rows);
    }

    @Test
    public void premiumLastsTheBoughtItemsMonths() throws Exception {
        HundredIn1Application.fetchIapItems();
        waitFor("the in-app items", () -> HundredIn1Application.getIapItems().size() >= 3);
        assertFalse(Utility.isPremium());
        long day = 24 * 3600 * 1000L;
        // A one-month purchase made 20 days ago is still premium and one made 40 days ago is not,
        // whatever month length between those the code uses.
        TestPurchases.buy("premium_1_month", System.currentTimeMillis() - 20 * day);
        assertTrue(Utility.isPremium());
        TestPurchases.buy("premium_1_month", System.currentTimeMillis() - 40 * day);
        assertFalse(Utility.isPremium());
    }

    @Test
    public void emailAndPasswordChecks() {
        assertTrue(Utility.isValidEmail("first.last+tag@mail.example.com"));
        // null, empty, no @, no dot after the @, a doubled @ and an inner space must all be
        // rejected.
        for (String bad : new String[]{null, "", "user", "user@example", "user@@example.com", "us er@example.com"}) {
            assertFalse(bad, Utility.isValidEmail(bad));
        }
        assertFalse(Utility.isValidPassword(null));
        // 5 characters fail and 6 pass, so the minimum length is 6.
        assertFalse(Utility.isValidPassword("12345"));
        assertTrue(Utility.isValidPassword("123456"));
    }

    @Test
    public void jsonHelpers() {
        JSONArray ids = new JSONArray(Arrays.asList("a1", "b2"));
        assertFalse(Utility.contain("a1", null));
        assertTrue(Utility.contain("b2", ids));
        assertFalse(Utility.contain("c3", ids));
        assertEquals(Arrays.asList("a1", "b2"), Utility.jArrayToList(ids, null));
        // Items are appended after those already in the given list; with null, a new list is made.
        assertEquals(Arrays.asList("z", "a1", "b2"), Utility.jArrayToList(ids, new ArrayList<>(Arrays.asList("z"))));
    }

    @Test
    public void adsSettingsComeFromTheServerElseFromThePin() throws Exception {
        // true reads from the server, and the settings end up pinned under ADS_CONTROL for the
        // restart below.
        HundredIn1Application.initAdsPreference(true);
        final ParseQuery<AdControl> pinned = ParseQuery.getQuery(AdControl.class).fromPin(Constants.ADS_CONTROL);
        waitFor("the pinned ads settings", () -> pinned.count() == 1);
        assertServersAdsSettings();

        // a new process that does not reach the server
        ReflectionHelpers.setField(app, "mAdControl", null);
        // With the application's field cleared and false passed, the server's values can only come
        // back from the pin.
        HundredIn1Application.initAdsPreference(false);
        assertServersAdsSettings();
    }

    private static void assertServersAdsSettings() {
        AdControl ads = HundredIn1Application.getAdControl();
        assertTrue(ads.enabled && ads.enabledAdMobBannerAd && ads.enabledAdMobInterstitialAD);
        assertFalse(ads.enabledMopubBannerAd || ads.enabledMopubInterstitialAD || ads.enabledTimerBasedInterstialAds);
        assertEquals(20, ads.interstitialAdGap);
        assertEquals(3, ads.slideAdGap);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.parse_server_url)
                .replace("parse/", "pages/privacy.html"), ads.privacyPolicyLink);
        assertEquals("stand-in-admob-interstitial", ads.adMobInterstitialID);
    }

    @Test
    public void anInterstitialShowsOnlyWithAdsOnForNonPremiumAfterTheGap() throws Exception {
        final MainActivity main = startApp();
        // A gap of 20 shows the server's settings have arrived, so the later steps test those
        // rather than defaults.
        waitFor("the server's ads settings and a loaded interstitial", () -> HundredIn1Application.getAdControl().interstitialAdGap == 20
                && HundredIn1Application.getIapItems().size() > 0
                && HundredIn1Application.getAdManager().getInterstitial().isLoaded());
        final InterstitialAd ad = HundredIn1Application.getAdManager().getInterstitial();
        AdControl ads = HundredIn1Application.getAdControl();
        ads.enabled = false;
        // The stub ad stays loaded until shown, so isLoaded after each call tells whether
        // showInterstitial showed it.
        Utility.showInterstitial(main, false);
        assertTrue("one with ads off", ad.isLoaded());
        ads.enabled = true;
        TestPurchases.buy(HundredIn1Application.getIapItems().get(0).getSKU(), System.currentTimeMillis());
        Utility.showInterstitial(main, false);
        assertTrue("one for premium", ad.isLoaded());
        TestPurchases.clear();
        Utility.showInterstitial(main, false);
        assertFalse("none past the gap", ad.isLoaded());
        // A new interstitial loads only after the shown one closes, which the stub reports in a
        // posted task, hence the wait.
        waitFor("the next interstitial", ad::isLoaded);
        Utility.showInterstitial(main, false);
        assertTrue("one within the gap", ad.isLoaded());
        // Moving the last show 21,000 ms back clears the gap of 20, which the call just before,
        // made right after a show, did not.
        AdManager.prevAdTime -= 21000;
        Utility.showInterstitial(main, false);
        assertFalse("none after the gap", ad.isLoaded());
    }
}

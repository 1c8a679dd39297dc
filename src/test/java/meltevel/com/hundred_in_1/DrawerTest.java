/*
 * Robolectric tests that drive MainActivity through its drawer and start-up prompts. A theme pick
 * recreates the activity with a new toolbar colour, and the update feed's prompt opens the store
 * and stores the end date and link. The rate prompt follows the start count and a four-hour gap,
 * drawer entries load the policy pages into the web view, and a GET_CONTENT start returns a picked
 * image. Apps pinned from the server appear as drawer items that open their store pages. The main
 * looper is idled before views or dialogs are read, so posted work has run by then.
 */
package meltevel.com.hundred_in_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.parse.ParseQuery;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.TreeMap;

import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Fragment.LoginFragmentDialog;
import meltevel.com.hundred_in_1.Models.Apps;
import meltevel.com.hundred_in_1.Utils.Constants;
import meltevel.com.hundred_in_1.Utils.UpdateAvailableAsyncTask;
import meltevel.com.hundred_in_1.Utils.Utility;

/** Themes, the update check, the rate prompt, the web pages, picking an image, other apps. */
public class DrawerTest extends AppTest {

    /**
     * Prefix of the store page address; each expected link is this plus a package name.
     */
    private static final String STORE = "http://play.google.com/store/apps/details?id=";

    /** The dialogs shown so far whose message is the given one. */
    private static List<Dialog> dialogsSaying(String message) {
        // Idles the main looper first, so a dialog posted by the last action is already in the
        // shown list.
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> found = new ArrayList<>();
        // Scans every dialog shown in the test, not just the latest, so the count of matches tells
        // how often a prompt has appeared.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs without the standard message view give null here and are skipped;
            // contentEquals compares with the CharSequence without turning it into a String.
            TextView text = dialog.findViewById(android.R.id.message);
            if (text != null && message.contentEquals(text.getText())) {
                found.add(dialog);
            }
        }
        return found;
    }

    private static String loadedUrl(MainActivity main) {
        // Runs posted work before asking the web view's shadow for the last URL passed to loadUrl.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void aThemeChosenInTheDrawerRecoloursTheToolbar() throws Exception {
        MainActivity main = startApp();
        // Before any pick, the toolbar background is the orange colour.
        assertEquals(ContextCompat.getColor(main, R.color.orange_800),
                ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
        // Selecting with the second argument true fires the entry's click, which opens a list
        // dialog of theme names.
        main.mDrawerResult.setSelection(MainActivity.DRAWER_THEME, true);
        ListView themes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Red", themes.getAdapter().getItem(2).toString());
        // Clicks index 2, asserted just above to be Red, by giving the list's click handler that
        // row's view, position and id.
        themes.performItemClick(themes.getAdapter().getView(2, null, themes), 2, 2);
        // The theme change recreates the activity through posted work, which runs here.
        shadowOf(Looper.getMainLooper()).idle();

        // sActivity holds the current instance, so after recreation it gives a different object,
        // and that object's toolbar is checked.
        MainActivity recreated = MainActivity.sActivity.get();
        assertTrue(recreated != main);
        assertEquals(ContextCompat.getColor(main, R.color.red_500),
                ((ColorDrawable) recreated.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    /** On a phone set to French, which reads the feed's English dates as an English one does. */
    @Test
    @Config(qualifiers = "fr-rFR-w360dp-h640dp-xhdpi")
    public void theUpdatePromptOpensTheFeedsLinkAndTheEndDateAndLinkAreStored() throws Exception {
        MainActivity main = startApp();
        // The text the prompt must show; the dialog is found by it.
        String message = "Version 12 is out: new categories and faster image loading. Update now?";
        // Waits until exactly one dialog with that message has been shown.
        waitFor("the update prompt", () -> dialogsSaying(message).size() == 1);
        ((AlertDialog) dialogsSaying(message).get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts a view intent, which the shadow records as the next started
        // activity.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE + "meltevel.com.hundred_in_1", store.getDataString());

        // The end date is stored as epoch milliseconds at the start of that day in the given zone.
        assertEquals(LocalDate.of(2099, 12, 31).atStartOfDay(ZoneId.of("Asia/Kolkata")).toInstant().toEpochMilli(),
                Utility.getCurrentVersionEndDate(main));
        assertEquals(STORE + "meltevel.com.hundred_in_1",
                Utility.getPreference(main).getString(main.getString(R.string.pref_latest_update_link), null));

        // A one-element array lets the callback lambda write the answer; null means it has not
        // answered yet.
        final Boolean[] answer = {null};
        // Replacing updates with missing in the feed URL gives an address with no feed; the task
        // must still answer, and answer false.
        new UpdateAvailableAsyncTask((update, data) -> answer[0] = update, main)
                .execute(main.getString(R.string.update_feed_url).replace("updates", "missing"));
        waitFor("the answer for a feed that is not there", () -> answer[0] != null);
        assertFalse(answer[0]);

        // a latest row without an end date still tells of the update
        JSONObject feed = new JSONObject(new Scanner(new URL(main.getString(R.string.update_feed_url)).openStream(),
                "UTF-8").useDelimiter("\\A").next());
        // Rows sit under feed.entry, and the last row loses its end date field.
        JSONArray rows = feed.getJSONObject("feed").getJSONArray("entry");
        rows.getJSONObject(rows.length() - 1).remove("gsx$enddate");
        // A JDK HTTP server on port 0 takes a free local port and serves the edited feed.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The content length is the byte count of the UTF-8 body, not its character count.
            byte[] body = feed.toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response, so the task's read can finish.
            exchange.close();
        });
        server.start();
        final Boolean[] withoutEndDate = {null};
        new UpdateAvailableAsyncTask((update, data) -> withoutEndDate[0] = update, main)
                .execute("http://127.0.0.1:" + server.getAddress().getPort() + "/feed.json");
        waitFor("the answer for a row without an end date", () -> withoutEndDate[0] != null);
        // stop(0) shuts the server down without waiting for open exchanges.
        server.stop(0);
        assertTrue(withoutEndDate[0]);
    }

    @Test
    public void theRatePromptComesOnEveryThirdStartAtMostEveryFourHoursUntilRated() throws Exception {
        // Uses the application context, whose preferences last across the restarts below.
        Context app = RuntimeEnvironment.getApplication();
        String rate = app.getString(R.string.rate_message);
        startApp();
        startApp();
        // Two starts give no rate prompt; the third gives one, counted over every dialog shown so
        // far.
        assertEquals(0, dialogsSaying(rate).size());
        startApp();
        assertEquals(1, dialogsSaying(rate).size());

        // With the stored count at 5 the next start is the sixth, but the last prompt was moments
        // ago, so no new one is shown.
        Utility.setPreference(app, Constants.PREFERENCE_APP_STARTS_COUNT, 5);
        startApp();
        assertEquals("the sixth start, within four hours", 1, dialogsSaying(rate).size());

        // Moves the last prompt time back 4 * 3600 * 1000 = 14,400,000 ms plus 1,000, one second
        // past the four-hour gap.
        Utility.setPreference(app, Constants.PREFERENCE_LAST_OPENED_RATE_DIALOG_TIME,
                System.currentTimeMillis() - 4 * 3600 * 1000 - 1000);
        // With the count at 8 the next start is the ninth, and the gap has passed, so a second
        // prompt appears.
        Utility.setPreference(app, Constants.PREFERENCE_APP_STARTS_COUNT, 8);
        startApp();
        assertEquals("the ninth start, four hours later", 2, dialogsSaying(rate).size());
        ((AlertDialog) dialogsSaying(rate).get(1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the intent from the instance in sActivity, the activity from the latest start.
        Intent store = shadowOf(MainActivity.sActivity.get()).getNextStartedActivity();
        assertEquals(STORE + "meltevel.com.hundred_in_1", store.getDataString());

        // Count 11 makes the twelfth start and time 0 removes the gap, so the rating alone keeps a
        // third prompt away.
        Utility.setPreference(app, Constants.PREFERENCE_APP_STARTS_COUNT, 11);
        Utility.setPreference(app, Constants.PREFERENCE_LAST_OPENED_RATE_DIALOG_TIME, 0L);
        startApp();
        assertEquals("rated", 2, dialogsSaying(rate).size());
    }

    @Test
    public void privacyPolicyAndTermsShowTheServersPagesInAWebView() throws Exception {
        MainActivity main = startApp();
        // The page links are read from the ad control object, so the test waits until it has come
        // from the server.
        waitFor("the ads settings", () -> HundredIn1Application.getAdControl().getObjectId() != null);
        main.mDrawerResult.setSelection(MainActivity.DRAWER_PRIVACY_POLICY, true);
        assertEquals(HundredIn1Application.getAdControl().getPrivacyPolicyLink(), loadedUrl(main));
        assertTrue(loadedUrl(main).endsWith("/pages/privacy.html"));

        // Going back leaves the page before the sign-in entry is selected.
        main.onBackPressed();
        main.mDrawerResult.setSelection(MainActivity.DRAWER_SIGN_IN, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The login dialog fragment is found by its tag, login.
        LoginFragmentDialog login = (LoginFragmentDialog) main.getSupportFragmentManager().findFragmentByTag("login");
        login.getDialog().findViewById(R.id.terms_and_conditions).performClick();
        assertTrue(loadedUrl(main).endsWith("/pages/terms.html"));
        assertEquals(HundredIn1Application.getAdControl().getTermsAndConditionsLink(), loadedUrl(main));
        // Opening the terms removes the login dialog fragment.
        assertFalse(login.isAdded());
    }

    @Test
    public void openedToPickAnImageATapReturnsTheDownloadedImage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).setup().get();
        // Taps the second category row, at index 1.
        itemAt(main.findViewById(R.id.category_list), 1).performClick();
        // Waits until the category list has left the screen and the image list holds more than one
        // item.
        waitFor("the category's images", () -> main.findViewById(R.id.category_list) == null
                && ((RecyclerView) main.findViewById(R.id.searchItem_rv)).getAdapter().getItemCount() > 1);
        itemAt(main.findViewById(R.id.searchItem_rv), 0).performClick();

        // isFinishing turns true once the activity has called finish after setting its result.
        waitFor("the picked image", main::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        Intent picked = shadowOf(main).getResultIntent();
        assertEquals("content", picked.getData().getScheme());
        assertEquals("image/jpeg", picked.getType());
        // The read grant lets the calling app open the content URI.
        assertTrue((picked.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the caller reads the image through the URI
        Bitmap image = BitmapFactory.decodeStream(main.getContentResolver().openInputStream(picked.getData()));
        assertTrue(image.getWidth() > 0);
    }

    @Test
    public void theServersOtherAppsAreInTheDrawerAndOpenTheirStoreLinks() throws Exception {
        MainActivity main = startApp();
        // Waits until two Apps objects are pinned locally under PIN_OTHER_APP_IMAGE.
        waitFor("the other apps", () -> ParseQuery.getQuery(Apps.class).fromPin(Constants.PIN_OTHER_APP_IMAGE).count() == 2);
        // opening the drawer lists the apps pinned since (without the animation, which needs drawing)
        main.mDrawerResult.getDrawerLayout().openDrawer(main.mDrawerResult.getSlider(), false);
        // A TreeMap sorts the names, so the key set prints in a fixed order for the exact string
        // compare.
        TreeMap<String, Long> apps = new TreeMap<>();
        waitFor("the other apps in the drawer", () -> {
            for (IDrawerItem item : main.mDrawerResult.getDrawerItems()) {
                // Identifiers at or above DRAWER_OTHER_APPS mark the app entries; repeated passes
                // overwrite the same keys, so the size settles at 2.
                if (item.getIdentifier() >= MainActivity.DRAWER_OTHER_APPS) {
                    apps.put(((PrimaryDrawerItem) item).getName().getText().toString(), item.getIdentifier());
                }
            }
            return apps.size() == 2;
        });
        assertEquals("[Colour Walls, Shape Puzzles]", apps.keySet().toString());

        // Selects the entry by the identifier found for its name.
        main.mDrawerResult.setSelection(apps.get("Colour Walls"), true);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE + "example.colour_walls", store.getDataString());
    }
}

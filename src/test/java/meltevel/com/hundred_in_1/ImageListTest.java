/*
 * Robolectric tests of a category's image list. Pages of 20 come from the server, the next page
 * loads at the end, and a short page stops further requests until a pull to refresh starts paging
 * again. The list and grid layouts keep the same items, and the list's age and the network decide
 * between the local datastore and the server. The error view retries after a failed load. The
 * network is faked through the ConnectivityManager shadow, and mNetwork keeps the first active
 * network so online(true) can put it back.
 */
package meltevel.com.hundred_in_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Models.ParseSearchResult;
import meltevel.com.hundred_in_1.Utils.Utility;

/** A category's image list (ItemFragment). */
public class ImageListTest extends AppTest {

    /**
     * The active network when online was first called; null before that.
     */
    private NetworkInfo mNetwork;

    /** What the app reads of the network: offline, or the network the test began with. */
    private void online(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Captured on the first call, before it is ever set to null, so online(true) restores the
        // real network.
        if (mNetwork == null) {
            mNetwork = manager.getActiveNetworkInfo();
        }
        // A null active network is what the app reads as offline.
        shadowOf(manager).setActiveNetworkInfo(online ? mNetwork : null);
    }

    @Test
    public void aCategoryShowsPagesOf20LoadsTheRestAtTheEndAndSwitchesLayout() throws Exception {
        MainActivity main = startApp();
        Fragment list = tab(openCategory(main, "Abstract"), 0);
        RecyclerView view = rows(list, 20);
        // Page one holds 20 results, each with CategoryID 1 and pageNumber 1.
        assertEquals(20, results(view).size());
        for (ParseSearchResult result : results(view)) {
            assertEquals(1, result.getInt("CategoryID"));
            assertEquals(1, result.getInt("pageNumber"));
        }

        // Scrolling to the last row asks for page two; 25 rows means five more came.
        view.scrollToPosition(19);
        rows(list, 25);
        // A set of ids shows the 25 results have no duplicates.
        Set<String> ids = new HashSet<>();
        for (ParseSearchResult result : results(view)) {
            ids.add(result.getObjectId());
        }
        assertEquals(25, ids.size());
        assertEquals(2, results(view).get(24).getInt("pageNumber"));
        assertEquals("no loading row after a short page", 25, view.getAdapter().getItemCount());
        // the short page ended the paging: at the end again nothing is asked for, not even offline
        online(false);
        view.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Back at the end, two seconds of posted work run offline, and the count staying 25 shows
        // no loading row was added.
        view.scrollToPosition(24);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(25, view.getAdapter().getItemCount());
        online(true);
        // after a pull to refresh the end of the first page loads the rest again
        pull(list.getView());
        // The refresh replaces the list with page one, back to 20 results.
        waitFor("the refreshed first page", () -> results(view).size() == 20);
        view.scrollToPosition(19);
        rows(list, 25);

        // Each menu item swaps the layout manager while the adapter keeps all 25 items.
        shadowOf(main).clickMenuItem(R.id.list_view);
        assertTrue(view.getLayoutManager() instanceof LinearLayoutManager);
        assertEquals(25, view.getAdapter().getItemCount());
        shadowOf(main).clickMenuItem(R.id.grid_view);
        assertTrue(view.getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals(25, view.getAdapter().getItemCount());
    }

    /** Pulls the list down to refresh; waits until its first image is (or is not) the device-only one. */
    private static void refresh(Fragment list, final boolean local) throws Exception {
        pull(list.getView());
        final RecyclerView view = rows(list, 1);
        // The local row is recognised by its userName, which server rows are compared against.
        waitFor(local ? "the local datastore" : "the server",
                () -> results(view).get(0).getUserName().equals("on this device") == local);
    }

    @Test
    public void aFreshOrOfflineListReadsTheLocalDatastore() throws Exception {
        MainActivity main = startApp();
        Fragment list = tab(openCategory(main, "Abstract"), 0);
        rows(list, 20);
        // A result pinned only to the local datastore, with pageNumber 0 and a marked userName, so
        // it can be told from the server's rows.
        ParseSearchResult local = new ParseSearchResult();
        local.put("CategoryID", 1);
        local.put("pageNumber", 0);
        local.put("userName", "on this device");
        local.pin();

        // A list updated moments ago reads the local datastore on refresh, so the pinned row comes
        // first.
        refresh(list, true);
        // 7,200,000 ms is two hours.
        long twoHoursAgo = System.currentTimeMillis() - 7200000;
        Utility.setLastUpdatedPreference(main, twoHoursAgo, "Abstract");
        // With the list two hours old, the refresh goes to the server.
        refresh(list, false);
        assertEquals(20, results(rows(list, 20)).size());
        // The server load stored a new time, so the age is set back again.
        Utility.setLastUpdatedPreference(main, twoHoursAgo, "Abstract");
        online(false);
        // Offline, even an old list reads the local datastore.
        refresh(list, true);
    }

    @Test
    public void theErrorViewRetriesWhenTheListCannotLoad() throws Exception {
        ParseUser user = signUp();
        // Offline before the start, so the first load fails and shows the error view.
        online(false);
        MainActivity main = startApp();
        final Fragment list = tab(openCategory(main, "Abstract"), 0);
        final View error = list.getView().findViewById(R.id.error_view);
        View retry = list.getView().findViewById(R.id.error_view_retry);
        waitFor("the error view offline", () -> error.getVisibility() == View.VISIBLE);

        online(true);
        // the user's session ends on the server, which then refuses the user's requests
        rest("POST", "logout", user.getSessionToken());
        retry.performClick();
        // Retry hides the error view at once, before the request answers.
        assertEquals(View.GONE, error.getVisibility());
        waitFor("the error view on a refusal", () -> error.getVisibility() == View.VISIBLE);
        // The refused load leaves the list empty.
        assertEquals(0, results((RecyclerView) list.getView().findViewById(R.id.searchItem_rv)).size());

        // Logging out locally drops the refused session, so the next retry loads.
        ParseUser.logOut();
        retry.performClick();
        rows(list, 20);
        assertEquals(View.GONE, error.getVisibility());
    }
}

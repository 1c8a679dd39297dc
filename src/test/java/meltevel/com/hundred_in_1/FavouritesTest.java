/*
 * Robolectric tests of favourites and likes, checked against what the server stores. A signed-up
 * user hearts the first trending image, the favourites drawer entry lists it, and the viewer's
 * heart takes it out again, leaving the screen's error view shown. Likes from a list row and from
 * the viewer each raise the stored count by one. The helpers read the result lists of the screen's
 * adapters, or query the server directly, so each wait compares the app's state with the remote
 * copy.
 */
package meltevel.com.hundred_in_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;

import java.util.List;

import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Adapter.MyItemRecyclerViewAdapter;
import meltevel.com.hundred_in_1.Adapter.TrendingAdapter;
import meltevel.com.hundred_in_1.Models.ParseSearchResult;
import meltevel.com.hundred_in_1.Utils.Utility;

/** Favourites (the heart, the favourites screen) and likes. */
public class FavouritesTest extends AppTest {

    @Test
    public void theHeartStoresTheFavouriteThatTheFavouritesScreenLists() throws Exception {
        // The user is signed up before the start, so the heart is saved on that account.
        final ParseUser user = signUp();
        final MainActivity main = startApp();
        waitFor("the trending images", () -> trending(main) != null && trending(main).size() > 0);
        // The id of the first trending image, the one whose heart is pressed.
        final String id = trending(main).get(0).getObjectId();
        itemAt(main.findViewById(R.id.searchItem_rv), 0).findViewById(R.id.fav_icon_parent).performClick();
        // Waits until the local user has no unsaved changes and the server's copy lists the id.
        waitFor("the favourite on the server", () -> !user.isDirty() && favourites(user).contains(id));

        main.mDrawerResult.setSelection(MainActivity.DRAWER_FAVOURITES, true);
        waitFor("the favourites list", () -> favouritesList(main).size() == 1);
        assertEquals(id, favouritesList(main).get(0).getObjectId());
        assertEquals(main.getString(R.string.favourite), main.getSupportActionBar().getTitle());

        // the viewer's heart takes it out again, and the favourites screen is left empty
        itemAt(main.findViewById(R.id.searchItem_rv), 0).performClick();
        // like_parent_full is in the viewer's layout, so finding it means the viewer is open.
        waitFor("the viewer", () -> main.findViewById(R.id.like_parent_full) != null);
        main.findViewById(R.id.fav_icon_parent).performClick();
        waitFor("the favourite removed", () -> !user.isDirty() && !favourites(user).contains(id));
        main.mDrawerResult.setSelection(MainActivity.DRAWER_FAVOURITES, true);
        waitFor("the empty favourites", () -> favouritesList(main) != null
                && main.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        assertEquals(0, favouritesList(main).size());
        // pulled with the list's copy over an hour old, the spinner stops
        Utility.setLastUpdatedPreference(main, System.currentTimeMillis() - 7200000, main.getString(R.string.favourite));
        assertFalse(pull(main.getSupportFragmentManager().findFragmentById(R.id.container).getView()).isRefreshing());
    }

    @Test
    public void likesInTheListAndTheViewerRaiseTheCountOnTheServer() throws Exception {
        final ParseSearchResult image = ownImage();
        // Uses the user's own image, shown as the only favourite.
        final MainActivity main = favouritesOf(image);

        View row = itemAt(main.findViewById(R.id.searchItem_rv), 0);
        row.findViewById(R.id.like_icon_parent).performClick();
        // The row's count changes at once, before the server is reached.
        assertEquals("1", ((TextView) row.findViewById(R.id.like_count)).getText().toString());
        waitFor("one like on the server", () -> likes(image) == 1);

        row.performClick();
        waitFor("the viewer", () -> main.findViewById(R.id.like_parent_full) != null);
        main.findViewById(R.id.like_parent_full).performClick();
        waitFor("two likes on the server", () -> likes(image) == 2);
    }

    private static List<ParseSearchResult> trending(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.searchItem_rv);
        // Null while the list view is absent; the wait conditions check for that before reading
        // the size.
        return list == null ? null : ((TrendingAdapter) list.getAdapter()).getSearchResuts();
    }

    private static List<ParseSearchResult> favouritesList(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.searchItem_rv);
        // Null also while the list shows any other adapter, such as the trending one before the
        // favourites screen replaces it.
        return list == null || !(list.getAdapter() instanceof MyItemRecyclerViewAdapter) ? null
                : ((MyItemRecyclerViewAdapter) list.getAdapter()).getSearchResuts();
    }

    private static String favourites(ParseUser user) throws ParseException {
        // Fetches the user again from the server and turns FavResultIDs into text, so contains
        // looks for the id inside that text.
        return String.valueOf(ParseUser.getQuery().get(user.getObjectId()).getJSONArray("FavResultIDs"));
    }

    private static int likes(ParseSearchResult image) throws ParseException {
        ParseSearchResult stored = ParseQuery.getQuery(ParseSearchResult.class).get(image.getObjectId());
        // Gives -1 while the fetched object has unsaved changes, so a wait cannot match a count
        // that has not been stored.
        return stored.isDirty() ? -1 : stored.getLikeCount();
    }
}

package meltevel.com.hundred_in_1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Callable;

import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Activity.loadingActivity;
import meltevel.com.hundred_in_1.Adapter.MyItemRecyclerViewAdapter;
import meltevel.com.hundred_in_1.Adapter.TrendingAdapter;
import meltevel.com.hundred_in_1.Models.ParseSearchResult;

/**
 * Base of the app's tests: Robolectric on a phone-sized screen, against the backend that the
 * README's test command starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    /** Runs the main looper, where Parse and the image loader answer, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Starts the app as the launcher does: loadingActivity, then the MainActivity it opens. */
    public static MainActivity startApp() {
        loadingActivity loading = Robolectric.setupActivity(loadingActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent next = shadowOf(loading).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Signs a new user up, for tests that need one signed in. */
    public static ParseUser signUp() throws ParseException {
        String name = "user" + System.nanoTime();
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword("secret123");
        user.setEmail(name + "@example.com");
        user.put("name", name);
        user.signUp();
        return user;
    }

    /** The view of the list's item at position, scrolled to and laid out as the next frame would. */
    public static View itemAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks the entry of the image menu (the bottom sheet) that a row shows. */
    public static void pickFromMenu(String entry) {
        shadowOf(Looper.getMainLooper()).idle();
        GridView entries = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        int position = 0;
        while (!(entries.getAdapter().getItem(position) instanceof MenuItem)
                || !((MenuItem) entries.getAdapter().getItem(position)).getTitle().toString().equals(entry)) {
            position++;
        }
        entries.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the views with the given id in the list's items, joined by ", ". */
    public static String texts(RecyclerView list, int id) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.append(i == 0 ? "" : ", ").append(((TextView) itemAt(list, i).findViewById(id)).getText());
        }
        return texts.toString();
    }

    /** The titles of the tabs, joined by ", ". */
    public static String tabTitles(TabLayout tabs) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(i == 0 ? "" : ", ").append(tabs.getTabAt(i).getText());
        }
        return titles.toString();
    }

    /** Taps a category's tile on the Categories tab; returns the screen of its three tabs. */
    public static Fragment openCategory(final MainActivity main, final String name) throws Exception {
        final View[] tile = new View[1];
        waitFor("the tile " + name, () -> {
            RecyclerView grid = main.findViewById(R.id.category_list);
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView text = grid.getChildAt(i).findViewById(R.id.category_name);
                if (text.getText().toString().equals(name)) {
                    tile[0] = grid.getChildAt(i);
                }
            }
            return tile[0] != null;
        });
        tile[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The fragment on a tab of a HomeFragment. */
    public static Fragment tab(Fragment home, int position) {
        return home.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** The image list of a list fragment, once it shows at least n images. */
    public static RecyclerView rows(Fragment list, final int n) throws Exception {
        final RecyclerView view = list.getView().findViewById(R.id.searchItem_rv);
        waitFor(n + " images", () -> results(view).size() >= n);
        return view;
    }

    public static List<ParseSearchResult> results(RecyclerView list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        return adapter instanceof TrendingAdapter ? ((TrendingAdapter) adapter).getSearchResuts()
                : ((MyItemRecyclerViewAdapter) adapter).getSearchResuts();
    }

    /** A SearchResult row of the test's own, in a category no list shows, for tests that change it. */
    public static ParseSearchResult ownImage() throws ParseException {
        ParseSearchResult image = new ParseSearchResult();
        String link = RuntimeEnvironment.getApplication().getString(R.string.parse_server_url)
                .replace("parse/", "images/blue.png");
        image.put("ImageLink", link);
        image.put("ThumbnailLink", link);
        image.put("userName", "own " + System.nanoTime());
        image.put("CategoryID", 9000 + new Random().nextInt(1000));
        image.put("pageNumber", 1);
        // between the seed's 20th and 21st, so off the first pages of Trending and Latest
        image.put("viewCounts", 490);
        image.put("likeCount", 0);
        image.put("commentCount", 0);
        image.save();
        return image;
    }

    /** n images of the test's own, made the favourites of a new signed-in user. */
    public static List<ParseSearchResult> ownFavourites(int n) throws Exception {
        List<ParseSearchResult> images = new ArrayList<>();
        ParseUser user = signUp();
        for (int i = 0; i < n; i++) {
            images.add(ownImage());
            user.add("FavResultIDs", images.get(i).getObjectId());
        }
        user.save();
        return images;
    }

    /** Opens Favourites from the drawer; returns its list once it shows n images. */
    public static RecyclerView openFavourites(MainActivity main, int n) throws Exception {
        main.mDrawerResult.setSelection(MainActivity.DRAWER_FAVOURITES, true);
        shadowOf(Looper.getMainLooper()).idle();
        return rows(main.getSupportFragmentManager().findFragmentById(R.id.container), n);
    }

    /** The intent inside the chooser ("share", "set as") that the activity starts next. */
    public static Intent chosen(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("a chooser", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** A call to the backend's REST API, as the server answers it, outside the app's own copies. */
    public static JSONObject rest(String method, String path, String sessionToken) throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        HttpURLConnection connection = (HttpURLConnection) new URL(
                app.getString(R.string.parse_server_url) + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", app.getString(R.string.parse_application_id));
        connection.setRequestProperty("X-Parse-Client-Key", app.getString(R.string.parse_client_key));
        if (sessionToken != null) {
            connection.setRequestProperty("X-Parse-Session-Token", sessionToken);
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    /** Signs a new user up with the image as a favourite, then opens the app's favourites screen. */
    public static MainActivity favouritesOf(ParseSearchResult image) throws Exception {
        ParseUser user = signUp();
        user.add("FavResultIDs", image.getObjectId());
        user.save();
        MainActivity main = startApp();
        openFavourites(main, 1);
        return main;
    }

    /** Pulls the screen's list down as a finger does: its spinner shows and it is told to refresh. */
    public static SwipeRefreshLayout pull(View screen) throws Exception {
        SwipeRefreshLayout layout = screen.findViewById(R.id.swipeRefresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        return layout;
    }

    /** The texts of the snackbars shown under the view, each followed by a new line. */
    public static String snackbars(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(snackbars(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}

package meltevel.com.hundred_in_1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Callable;

import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Activity.loadingActivity;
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

    /** Lays the window out, as the next frame would, and returns the list's row at the position. */
    public static View row(RecyclerView list, int position) {
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A SearchResult row of the test's own, in a category no list shows, for tests that change it. */
    public static ParseSearchResult ownImage() throws ParseException {
        ParseSearchResult image = new ParseSearchResult();
        image.put("ImageTitle", "Own " + System.nanoTime());
        String link = RuntimeEnvironment.getApplication().getString(R.string.parse_server_url)
                .replace("parse/", "images/teal.png");
        image.put("ImageLink", link);
        image.put("ThumbnailLink", link);
        image.put("CategoryID", 9000 + (int) (System.nanoTime() % 1000));
        image.put("likeCount", 0);
        image.put("commentCount", 0);
        image.save();
        return image;
    }

    /** Signs a new user up with the image as a favourite, then opens the app's favourites screen. */
    public static MainActivity favouritesOf(ParseSearchResult image) throws Exception {
        ParseUser user = signUp();
        user.add("FavResultIDs", image.getObjectId());
        user.save();
        final MainActivity main = startApp();
        main.mDrawerResult.setSelection(MainActivity.DRAWER_FAVOURITES, true);
        waitFor("the favourites list", () ->
                ((RecyclerView) main.findViewById(R.id.searchItem_rv)).getAdapter().getItemCount() == 1);
        return main;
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

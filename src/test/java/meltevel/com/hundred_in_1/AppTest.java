package meltevel.com.hundred_in_1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Callable;

import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Activity.loadingActivity;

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

    /** The view of the list's item at position, after a layout pass. */
    public static View itemAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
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
}

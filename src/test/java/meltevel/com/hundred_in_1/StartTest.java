/*
 * Tests the app's start: MainActivity opening with its home tabs and a filled trending list, and
 * loadingActivity blocking on an expired version. Native graphics mode lets the first test draw
 * the decor view into a real bitmap and save it as target/start-screen.png. That test also prints
 * the tab titles and list counts to the run's output.
 */
package meltevel.com.hundred_in_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Activity.loadingActivity;
import meltevel.com.hundred_in_1.Adapter.TrendingAdapter;
import meltevel.com.hundred_in_1.Utils.Utility;

/** The start; the README's start command runs the first test. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void startOpensMainActivityWithTheHomeTabs() throws Exception {
        final MainActivity main = startApp();
        // The wait is for the adapter to hold results, not merely for the list view to exist.
        waitFor("the trending images", () -> {
            RecyclerView list = main.findViewById(R.id.searchItem_rv);
            return list != null && ((TrendingAdapter) list.getAdapter()).getSearchResuts().size() > 0;
        });
        String titles = tabTitles((TabLayout) main.findViewById(R.id.tab_layout));
        RecyclerView categories = main.findViewById(R.id.category_list);
        RecyclerView trending = main.findViewById(R.id.searchItem_rv);
        System.out.println("MainActivity shows the tabs " + titles);
        System.out.println("The first tab lists " + categories.getAdapter().getItemCount() + " categories;"
                + " the first image list (Trending) holds "
                + ((TrendingAdapter) trending.getAdapter()).getSearchResuts().size() + " images");

        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is in " + png.getAbsolutePath());
        // The tab order is asserted last, so a wrong order still leaves the printout and the
        // screenshot behind.
        assertEquals("Categories, Trending, Latest, My Images", titles);
    }

    @Test
    public void anExpiredVersionShowsOnlyTheBlockingUpdateDialog() {
        // The preference's end date is set one second in the past, so this version counts as
        // expired.
        Utility.setPreference(RuntimeEnvironment.getApplication(), "pref_current_ver_end_date_11",
                System.currentTimeMillis() - 1000);
        loadingActivity loading = Robolectric.setupActivity(loadingActivity.class);
        // Idling 400 ms of looper time lets loadingActivity's delayed start-up steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // No next activity is started, so the update dialog is the only thing shown.
        assertNull(shadowOf(loading).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(loading.getString(R.string.update_immediatly),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}

/*
 * Tests the category grid. Tapping a tile opens that category's three tabs, listing only its
 * images. Before the server's categories arrive, the grid shows the locally created ones without
 * images, and shows the images after the download.
 */
package meltevel.com.hundred_in_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Adapter.MyItemRecyclerViewAdapter;
import meltevel.com.hundred_in_1.Models.ParseSearchResult;
import meltevel.com.hundred_in_1.Utils.Constants;
import meltevel.com.hundred_in_1.Utils.Utility;

/** The categories tab. */
public class CategoriesTest extends AppTest {

    @Test
    public void aTappedCategoryOpensItsAllResultsTrendingAndLatestTabs() throws Exception {
        MainActivity main = startApp();
        RecyclerView grid = main.findViewById(R.id.category_list);
        // The names are read from each laid-out row, in adapter order.
        assertEquals("Abstract, Shapes, Colours", texts(grid, R.id.category_name));

        // This taps the second tile, Shapes; every image listed afterwards must have CategoryID 2.
        itemAt(grid, 1).performClick();
        // The grid leaving the view tree marks the switch to the category's tabs.
        waitFor("the category's tabs", () -> main.findViewById(R.id.category_list) == null);
        assertEquals("All Results, Trending, Latest", tabTitles(main.findViewById(R.id.tab_layout)));
        RecyclerView allResults = main.findViewById(R.id.searchItem_rv);
        // The wait only ensures eight have arrived; the size check below also rules out more than
        // eight.
        waitFor("the category's images", () -> allResults.getAdapter().getItemCount() >= 8);
        for (ParseSearchResult result : ((MyItemRecyclerViewAdapter) allResults.getAdapter()).getSearchResuts()) {
            assertEquals(2, result.getInt("CategoryID"));
        }
        assertEquals(8, ((MyItemRecyclerViewAdapter) allResults.getAdapter()).getSearchResuts().size());
    }

    @Test
    public void untilTheServersCategoriesAreInTheGridShowsTheLocalOnes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Utility.createLocalCategories(app);
        // The activity is started directly rather than through startApp; so far only the local
        // categories were created.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView grid = controller.get().findViewById(R.id.category_list);
        assertEquals("Abstract, Shapes, Colours", texts(grid, R.id.category_name));
        // The local categories carry no image, so the first tile has no drawable yet.
        assertNull(((ImageView) itemAt(grid, 0).findViewById(R.id.category_image)).getDrawable());

        Utility.downloadCategoryAsync(app);
        // The download sets this preference flag when it finishes, which is the signal to go on.
        waitFor("the download", () -> Utility.getPreference(app).getBoolean(Constants.CATEGORY_RES_DOWNLOADED_ONCE, false));
        // coming back to the tab shows the server's categories, with their images (a bind while
        // an image is still being saved decodes a part of it, so the tab is left and entered again)
        waitFor("the server's category image", () -> {
            // Pausing and resuming rebinds the grid on each poll until a full image decodes.
            controller.pause().resume();
            return ((ImageView) itemAt(grid, 0).findViewById(R.id.category_image)).getDrawable() != null;
        });
        // The names stay the same once the server's categories replace the local ones.
        assertEquals("Abstract, Shapes, Colours", texts(grid, R.id.category_name));
    }
}

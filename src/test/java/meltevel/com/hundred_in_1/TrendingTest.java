/*
 * Checks that the Trending and Latest tabs order images by viewCounts, both on the home screen
 * across categories and within one category, including when the list pages on. assertOrder walks a
 * list, compares each counted image with the previous counted one, and collects every image's
 * category. counted keeps paging a tab's list until at least five counted images have loaded.
 */
package meltevel.com.hundred_in_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Models.ParseSearchResult;

/** The Trending and Latest tabs, most viewed first and least viewed first. */
public class TrendingTest extends AppTest {

    /** Checks the order of the images' view counts (1 rising, -1 falling); returns their categories. */
    private static Set<Integer> assertOrder(List<ParseSearchResult> images, int direction) {
        Set<Integer> categories = new HashSet<>();
        Integer last = null;
        for (ParseSearchResult image : images) {
            categories.add(image.getInt("CategoryID"));
            // images that no one has counted (others' test data) stand aside
            if (image.has("viewCounts")) {
                int views = image.getInt("viewCounts");
                // Equal counts pass this check. With a direction of -1, 10 then 7 gives (7 − 10) ×
                // −1 = 3 and passes, while 7 then 10 gives −3 and fails. The first counted image
                // has no predecessor and is skipped.
                assertTrue(last + " then " + views, last == null || (views - last) * direction >= 0);
                last = views;
            }
        }
        return categories;
    }

    /** A tab's images, paged on at the end until some with a view count are among them. */
    private static List<ParseSearchResult> counted(Fragment tab) throws Exception {
        RecyclerView list = rows(tab, 20);
        while (true) {
            int counted = 0;
            for (ParseSearchResult image : results(list)) {
                counted += image.has("viewCounts") ? 1 : 0;
            }
            // Five counted images are enough to make the order check meaningful.
            if (counted >= 5) {
                return results(list);
            }
            int shown = results(list).size();
            // Scrolling to the last row makes the list page on, and rows then waits for at least
            // one row more than are shown now.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            rows(tab, shown + 1);
        }
    }

    @Test
    public void theHomeTabsOrderTheImagesOfAllCategoriesByViews() throws Exception {
        MainActivity main = startApp();
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Trending (tab 1) falls and Latest (tab 2) rises. More than one category in each shows
        // that the home tabs mix all categories.
        assertTrue(assertOrder(counted(tab(home, 1)), -1).size() > 1);
        assertTrue(assertOrder(counted(tab(home, 2)), 1).size() > 1);
    }

    @Test
    public void aCategorysTabsKeepToItAndPageOnInOrder() throws Exception {
        MainActivity main = startApp();
        Fragment home = openCategory(main, "Abstract");
        RecyclerView trending = rows(tab(home, 1), 20);
        trending.scrollToPosition(trending.getAdapter().getItemCount() - 1);
        // After the scroll, the list must page from 20 to 25 rows.
        rows(tab(home, 1), 25);
        Set<String> ids = new HashSet<>();
        for (ParseSearchResult image : results(trending)) {
            ids.add(image.getObjectId());
        }
        // 25 distinct ids across 25 rows means the second page added no duplicates.
        assertEquals(25, ids.size());
        assertEquals(25, trending.getAdapter().getItemCount());
        // Both of the category's tabs hold a single category id, so paging never brought in images
        // from other categories.
        assertEquals("[1]", assertOrder(results(trending), -1).toString());
        assertEquals("[1]", assertOrder(results(rows(tab(home, 2), 20)), 1).toString());
    }
}

/*
 * Robolectric tests of the full-screen image viewer. A thumbnail that fails to load still lets the
 * full image show. The viewer opens on the tapped list position, moves by buttons and swipes,
 * loads the next page at the end and says when none are left. Its like, tap-bar share, wallpaper,
 * download and report actions reach the server or the chooser. The helpers advance the main
 * looper's clock and call computeScroll, so page changes finish without frames being drawn.
 */
package meltevel.com.hundred_in_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Adapter.FullImageFragmentAdapter;
import meltevel.com.hundred_in_1.Fragment.CommentFragment;
import meltevel.com.hundred_in_1.Models.ParseSearchResult;

/** The full-screen viewer (fullImageFragment). */
public class FullImageTest extends AppTest {

    private static String shown(ViewPager pager) {
        // The object id of the result at the pager's current position in the adapter's list.
        return ((FullImageFragmentAdapter) pager.getAdapter()).getmResources().get(pager.getCurrentItem()).getObjectId();
    }

    /** Whether a snackbar on the screen shows the text. */
    private static boolean snackbar(MainActivity main, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches every view in the window for the text, so any view showing it counts as the
        // snackbar.
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Each button press is followed by a settle, so the page change has ended before the
        // position is read.
        settle(main.findViewById(R.id.pager));
    }

    /** Lets the viewer's page scroll run to its end, as its frames would. */
    private static void settle(ViewPager pager) {
        // Advances the main looper's clock by one second, running the posted work due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Lets the pager apply its scroller's position and complete the page change.
        pager.computeScroll();
    }

    /** A finger's drag across the viewer, to the right (positive) or to the left. */
    private static void swipe(ViewPager pager, float by) {
        // A fake drag is begun, moved by the given pixels and ended; the end picks the page from
        // how far it went.
        pager.beginFakeDrag();
        pager.fakeDragBy(by);
        pager.endFakeDrag();
        settle(pager);
    }

    @Test
    public void anImageWhoseThumbnailFailsStillShowsInFull() throws Exception {
        ParseSearchResult image = ownImage();
        // Points the thumbnail at missing.png, an image that is not served, while the full image
        // link stays valid.
        image.put("ThumbnailLink", image.getString("ImageLink").replace("blue.png", "missing.png"));
        image.save();
        MainActivity main = favouritesOf(image);
        itemAt(main.findViewById(R.id.searchItem_rv), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View page = ((ViewPager) main.findViewById(R.id.pager)).getChildAt(0);
        // The thumbnail's container is hidden once the full image has loaded.
        waitFor("the full image", () -> page.findViewById(R.id.thumb_parent).getVisibility() == View.GONE);
    }

    @Test
    public void theViewerOpensOnTheTappedImageMovesAndLoadsMoreAtTheEnd() throws Exception {
        MainActivity main = startApp();
        // Twenty rows of the first tab of the Abstract category.
        RecyclerView list = rows(tab(openCategory(main, "Abstract"), 0), 20);
        final ParseSearchResult tapped = results(list).get(3);
        // The view count is read through REST before the tap, to compare with afterwards.
        final int views = rest("GET", "classes/SearchResult/" + tapped.getObjectId(), null).getInt("viewCounts");
        itemAt(list, 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ViewPager pager = main.findViewById(R.id.pager);
        // The pager opens at index 3, the list position that was tapped.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(tapped.getObjectId(), shown(pager));
        waitFor("the view counted", () -> rest("GET", "classes/SearchResult/" + tapped.getObjectId(), null)
                .getInt("viewCounts") > views);

        // Right, then left twice: 3 to 4, then 3, then 2.
        click(main, R.id.move_right);
        assertEquals(4, pager.getCurrentItem());
        click(main, R.id.move_left);
        click(main, R.id.move_left);
        assertEquals(2, pager.getCurrentItem());
        // A leftward drag of 70% of the width goes to the next page, 2 to 3; a rightward one comes
        // back to 2.
        swipe(pager, -pager.getWidth() * 0.7f);
        assertEquals(3, pager.getCurrentItem());
        swipe(pager, pager.getWidth() * 0.7f);
        assertEquals(2, pager.getCurrentItem());
        // Jumps without animation, so no settle is needed.
        pager.setCurrentItem(0, false);
        click(main, R.id.move_left);
        assertTrue(snackbar(main, R.string.you_already_on_first_item));

        // at the last image the right button brings the next page
        pager.setCurrentItem(19, false);
        // At index 19, the last of 20, the right button loads the next page of five, bringing the
        // count to 25.
        click(main, R.id.move_right);
        waitFor("the next images", () -> pager.getAdapter().getCount() == 25);
        // The pager then moves on to the first new image, at index 20.
        assertEquals(20, pager.getCurrentItem());
        // a swipe on past the very end finds no more
        pager.setCurrentItem(24, false);
        swipe(pager, -pager.getWidth() * 0.7f);
        waitFor("no more images", () -> snackbar(main, R.string.no_more_result));
        // With no more images the pager stays at the last index, 24.
        assertEquals(24, pager.getCurrentItem());
    }

    @Test
    public void likeCountsAndTheTapBarSharesSetsWallpaperDownloadsAndReportsOnce() throws Exception {
        // One image of the user's own, shown as a favourite.
        final ParseSearchResult own = ownFavourites(1).get(0);
        final String path = "classes/SearchResult/" + own.getObjectId();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        MainActivity main = startApp();
        itemAt(openFavourites(main, 1), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View page = ((ViewPager) main.findViewById(R.id.pager)).getChildAt(0);

        page.findViewById(R.id.like_parent_full).performClick();
        // The count in the page changes at once, before the server is reached.
        assertEquals("1", ((TextView) page.findViewById(R.id.like_count)).getText().toString());
        // optInt gives 0 while the field is absent, so the wait only matches a stored 1.
        waitFor("the like stored", () -> rest("GET", path, null).optInt("likeCount") == 1);

        // Opens the tap bar, whose entries are pressed below.
        click(main, R.id.tapBarMenu);
        click(main, R.id.item_share);
        Intent share = chosen(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared image is a file provider URI under pictures, named image_ plus the object id
        // plus .jpg.
        assertEquals("content://meltevel.com.hundred_in_1.fileprovider/pictures/image_" + own.getObjectId() + ".jpg",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        click(main, R.id.item_set_wallpaper);
        Intent setAs = chosen(main);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("content", setAs.getData().getScheme());
        click(main, R.id.item_download);
        waitFor("the download", () -> main.getString(R.string.image_saved).equals(ShadowToast.getTextOfLatestToast()));

        // This entry reports the image, as the toast shows.
        click(main, R.id.item_open_website);
        assertEquals("Image Reported", ShadowToast.getTextOfLatestToast());
        final String session = ParseUser.getCurrentUser().getSessionToken();
        // Waits for both the image's report count and the user's reportedResultIDs array to be
        // stored.
        waitFor("the report stored", () -> rest("GET", path, null).optInt("reportCount") == 1
                && rest("GET", "users/me", session).optJSONArray("reportedResultIDs") != null);
        assertEquals(own.getObjectId(), rest("GET", "users/me", session).getJSONArray("reportedResultIDs").get(0));
        // A second press on the same image gives the already-reported toast.
        click(main, R.id.item_open_website);
        assertEquals("Already reported this image", ShadowToast.getTextOfLatestToast());
        // the second report is not counted, not even when the image is saved again
        page.findViewById(R.id.like_parent_full).performClick();
        // The second like saves the image again; the report count below must still be 1.
        waitFor("the second like stored", () -> rest("GET", path, null).optInt("likeCount") == 2);
        assertEquals(1, rest("GET", path, null).optInt("reportCount"));
        page.findViewById(R.id.comment_parent_full).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The comment fragment is found by its class name, used as its tag.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(CommentFragment.class.getName()));
    }
}

/*
 * Robolectric tests of a list row's image menu, opened by a long press or the three-dot button,
 * over the user's own favourites. One test covers download, with the storage permission request on
 * older SDKs, then share, set as wallpaper and comments. The other covers a report counted once
 * per user, delete and view. Each step opens the menu on the row at the image's position in the
 * adapter's results and picks an entry by its label. It then checks the toast, chooser intent,
 * fragment or server record that followed.
 */
package meltevel.com.hundred_in_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cocosw.bottomsheet.BottomSheet;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Adapter.FullImageFragmentAdapter;
import meltevel.com.hundred_in_1.Fragment.CommentFragment;
import meltevel.com.hundred_in_1.Models.ParseSearchResult;

/** The image menu of a list row, from a long press or the three dots. */
public class ImageMenuTest extends AppTest {

    private static void grant(String... permissions) {
        // Grants the permissions to the application under test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Opens the menu on the row of an image and picks an entry. */
    private static void menu(RecyclerView list, ParseSearchResult image, boolean longPress, String entry) {
        // The row is found by the image's index in the adapter's results, so the image must still
        // be listed.
        View row = itemAt(list, results(list).indexOf(image));
        if (longPress) {
            // A long press on the row and a click on the three dots open the same menu.
            row.performLongClick();
        } else {
            row.findViewById(R.id.context_btn_parent).performClick();
        }
        pickFromMenu(entry);
    }

    @Test
    public void theMenuDownloadsSharesSetsWallpaperAndOpensComments() throws Exception {
        ParseSearchResult own = ownFavourites(1).get(0);
        grant(Manifest.permission.ACCESS_NETWORK_STATE);
        final MainActivity main = startApp();
        RecyclerView list = openFavourites(main, 1);

        // up to Android 10 (the manifest's maxSdkVersion) the first download asks for the storage permission
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to Q through reflection, so the permission path is taken.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            menu(list, own, true, "Download");
        } finally {
            // Restores the real SDK_INT even if the menu call throws, so later code sees the true
            // value.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The request is made with code 98, which the callback below repeats.
        assertEquals(98, shadowOf(main).getLastRequestedPermission().requestCode);
        // and goes on once it is given
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Calls the callback by hand, as the system would once the user allows the request.
        main.onRequestPermissionsResult(98, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("the download", () -> main.getString(R.string.image_saved).equals(ShadowToast.getTextOfLatestToast()));
        // The download is a non-empty file in the public pictures folder, named image_ plus the
        // object id plus .jpg.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "image_" + own.getObjectId() + ".jpg").length() > 0);

        menu(list, own, false, "Share");
        Intent share = chosen(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share intent carries the image as its stream extra.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        menu(list, own, true, "Set as wallpaper");
        assertEquals(Intent.ACTION_ATTACH_DATA, chosen(main).getAction());
        menu(list, own, false, "Comments");
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(CommentFragment.class.getName()));
    }

    @Test
    public void reportCountsOncePerUserViewOpensTheImageAndDeleteRemovesIt() throws Exception {
        List<ParseSearchResult> own = ownFavourites(2);
        final String reported = "classes/SearchResult/" + own.get(0).getObjectId();
        final String deleted = "classes/SearchResult/" + own.get(1).getObjectId();
        grant(Manifest.permission.ACCESS_NETWORK_STATE);
        MainActivity main = startApp();
        RecyclerView list = openFavourites(main, 2);

        menu(list, own.get(0), true, "Report");
        assertEquals("Image Reported", ShadowToast.getTextOfLatestToast());
        // The second report, here from the three dots, is refused for the same user.
        menu(list, own.get(0), false, "Report");
        assertEquals("Already reported this image", ShadowToast.getTextOfLatestToast());
        final String session = ParseUser.getCurrentUser().getSessionToken();
        waitFor("the report stored", () -> rest("GET", reported, null).optInt("reportCount") == 1
                && rest("GET", "users/me", session).optJSONArray("reportedResultIDs") != null);
        // The user's array holds the reported id just once.
        assertEquals("[\"" + own.get(0).getObjectId() + "\"]",
                rest("GET", "users/me", session).getJSONArray("reportedResultIDs").toString());

        menu(list, own.get(1), true, "Delete");
        // 101 is Parse's object-not-found code, which the REST read returns once the object is
        // gone.
        waitFor("the image deleted", () -> rest("GET", deleted, null).optInt("code") == 101);
        // The deleted image's row also leaves the list.
        waitFor("its row gone", () -> !results(list).contains(own.get(1)));

        menu(list, own.get(0), true, "View");
        ViewPager pager = main.findViewById(R.id.pager);
        // The viewer opens on the chosen image.
        assertEquals(own.get(0), ((FullImageFragmentAdapter) pager.getAdapter()).getmResources().get(pager.getCurrentItem()));
        // viewing saves the image with its view counted, and the second report still not
        waitFor("the view counted", () -> rest("GET", reported, null).optInt("viewCounts") == 491);
        // That save leaves the report count at 1.
        assertEquals(1, rest("GET", reported, null).optInt("reportCount"));
    }
}

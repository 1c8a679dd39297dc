/*
 * Drives the upload flow and the My Images tab of MainActivity under Robolectric, using AppTest's
 * signUp, startApp, waitFor and pull helpers against the app's Parse backend. Each test signs up a
 * fresh user. It then either uploads through AddImage by way of choose, or saves ImageToApprove
 * rows directly with upload. choose walks the picker, the storage permission prompt and the
 * cropper in the order the activity asks for them. Results are checked on screen, through the view
 * that myImages finds, and in the stored rows.
 */
package meltevel.com.hundred_in_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;

import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import meltevel.com.hundred_in_1.Activity.AddImage;
import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Fragment.AddedImagesFragment;
import meltevel.com.hundred_in_1.Models.ImageToApprove;

/** Uploading an image and the My Images tab. */
public class UploadTest extends AppTest {

    /**
     * Opens the fourth tab and follows its empty-state retry button into AddImage, then uploads a
     * generated 60 × 40 PNG and checks both the list and the stored row.
     */
    @Test
    public void anUploadedPngAwaitsApprovalAndMyImagesShowsItAtOnce() throws Exception {
        ParseUser user = signUp();
        final MainActivity main = startApp();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(3).select();
        // The fourth tab's AddedImagesFragment may not be attached yet, so the condition first
        // checks that myImages found it; for a new user with no uploads the error view is what
        // shows.
        waitFor("the upload prompt", () -> myImages(main) != null
                && myImages(main).findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        // Here the retry button starts AddImage, and the next line builds AddImage from that
        // started intent so any extras MainActivity put in it are kept.
        myImages(main).findViewById(R.id.error_view_retry).performClick();
        final AddImage add = Robolectric.buildActivity(AddImage.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // The stored width is later asserted to be 60, so the crop keeps this bitmap's full width.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff2196f3);
        File png = file("small.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        choose(add, png);
        add.findViewById(R.id.btnUpload).performClick();
        // AddImage finishes itself once the upload is done, so isFinishing marks its end.
        waitFor("the upload", add::isFinishing);
        RecyclerView list = myImages(main).findViewById(R.id.searchItem_rv);
        // The list holds the new upload with no refresh and no wait.
        assertEquals(1, list.getAdapter().getItemCount());

        ImageToApprove stored = ParseQuery.getQuery(ImageToApprove.class).whereEqualTo("UserUploaded", user).getFirst();
        // 0 is the waiting state; the third test saves -1 for an upload that shows the rejected
        // mark.
        assertEquals(0, stored.getApproved());
        assertEquals(user.getString("name"), stored.getUserName());
        assertEquals(60, stored.getImageWidth());
        // The large image and the thumbnail are stored under separate URLs.
        assertTrue(stored.getLargeImageURL().endsWith("image.png"));
        assertTrue(stored.getThumbImageURL().endsWith("thumbnail.png"));
    }

    /**
     * Nothing picked, a GIF, then an oversized file: each attempt ends in a toast, and none saves
     * a row, as the final count of 0 shows.
     */
    @Test
    public void onlyAJpegOrPngOfAtMostThreeMegabytesIsUploaded() throws Exception {
        ParseUser user = signUp();
        // Started with no intent, so nothing is preselected and the first click only gets the No
        // image selected toast.
        AddImage add = Robolectric.setupActivity(AddImage.class);
        add.findViewById(R.id.btnUpload).performClick();
        assertEquals("No image selected.", ShadowToast.getTextOfLatestToast());

        // Bytes taken from the Base64 text and saved under a .gif name, as a format that is turned
        // down.
        File gif = file("small.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write(Base64.decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==", Base64.DEFAULT));
        }
        choose(add, gif);
        add.findViewById(R.id.btnUpload).performClick();
        assertEquals("Only JPEG & PNG supported.", ShadowToast.getTextOfLatestToast());

        File big = file("big.png");
        try (FileOutputStream out = new FileOutputStream(big)) {
            // 7 × 512 × 1024 = 3,670,016 zero bytes, which is over 3 MB whether that is counted as
            // 3,000,000 or 3,145,728 bytes.
            out.write(new byte[7 * 512 * 1024]); // 3.5 MB
        }
        choose(add, big);
        // The size toast comes while choosing, before any click, and the next click finds no
        // image, so an oversized pick is dropped rather than kept.
        assertEquals("Please select image of size less than 3 MB", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.btnUpload).performClick();
        assertEquals("No image selected.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ParseQuery.getQuery(ImageToApprove.class).whereEqualTo("UserUploaded", user).count());
    }

    /**
     * Saves two uploads directly and signs out. My Images must then show its sign-in prompt and,
     * after sign-in through the dialog, list both with only the rejected one marked. The test then
     * deletes, views and signs out through the menu and the drawer.
     */
    @Test
    public void myImagesAsksToSignInThenListsTheUploadsWithTheRejectedMark() throws Exception {
        ParseUser user = signUp();
        upload(user, -1);
        upload(user, 0);
        ParseUser.logOut();
        final MainActivity main = startApp();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(3).select();
        waitFor("My Images", () -> myImages(main) != null);
        assertEquals(View.GONE, myImages(main).findViewById(R.id.dataContainer).getVisibility());
        myImages(main).findViewById(R.id.loginbtn).performClick();
        // The dialog is a fragment added under the tag login, possibly after the click returns,
        // hence the wait.
        waitFor("the sign-in dialog", () -> main.getSupportFragmentManager().findFragmentByTag("login") != null);

        View dialog = main.getSupportFragmentManager().findFragmentByTag("login").getView();
        ((TextInputLayout) dialog.findViewById(R.id.emailid)).getEditText().setText(user.getEmail());
        ((TextInputLayout) dialog.findViewById(R.id.passwordP)).getEditText().setText("secret123");
        // secret123 has to be the password of the account signUp made, or the list never fills and
        // the wait below fails.
        dialog.findViewById(R.id.loginBtnContainer).performClick();
        final RecyclerView list = myImages(main).findViewById(R.id.searchItem_rv);
        waitFor("the uploads", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, myImages(main).findViewById(R.id.loginLayout).getVisibility());
        assertEquals(View.GONE, itemAt(list, 0).findViewById(R.id.rejected).getVisibility());
        // The upload saved second, with approved 0, sits at position 0, and the one saved first,
        // with -1, at position 1; only the latter shows the rejected mark.
        assertEquals(View.VISIBLE, itemAt(list, 1).findViewById(R.id.rejected).getVisibility());
        // the menu's Delete takes the rejected one off the list
        itemAt(list, 1).performLongClick();
        pickFromMenu("Delete");
        waitFor("the rejected upload deleted", () -> list.getAdapter().getItemCount() == 1);
        // an upload waiting for approval opens full screen without comments and likes
        itemAt(list, 0).performLongClick();
        pickFromMenu("View");
        View page = ((ViewPager) main.findViewById(R.id.pager)).getChildAt(0);
        assertEquals(View.GONE, page.findViewById(R.id.comment_parent_full).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.like_parent_full).getVisibility());
        main.onBackPressed();

        // My Images switches back to its prompt at once, since the assertions follow with no wait.
        main.mDrawerResult.setSelection(MainActivity.DRAWER_SIGN_IN, true); // signs out
        assertEquals(View.VISIBLE, myImages(main).findViewById(R.id.loginLayout).getVisibility());
        assertEquals(View.GONE, myImages(main).findViewById(R.id.dataContainer).getVisibility());
    }

    /**
     * With an upload already listed, the server is made unreachable, and a pull to refresh must
     * still end.
     */
    @Test
    public void myImagesEndTheRefreshWhenTheServerCannotBeReached() throws Exception {
        upload(signUp(), 0);
        final MainActivity main = startApp();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(3).select();
        waitFor("My Images", () -> myImages(main) != null);
        final RecyclerView list = myImages(main).findViewById(R.id.searchItem_rv);
        waitFor("the upload", () -> list.getAdapter().getItemCount() == 1);

        // no server answers: once its requests give up, the refresh reads the device's copy and ends
        Class<?> request = Class.forName("com.parse.ParseRequest");
        // Through reflection on Parse SDK internals, the REST server becomes port 9 on the
        // loopback address, where no server is expected to answer.
        ReflectionHelpers.setStaticField(Class.forName("com.parse.ParseRESTCommand"), "server", new URL("http://127.0.0.1:9/parse/"));
        // A first retry delay of 10 ms, instead of the 1000 ms put back below, lets the requests
        // give up within the wait.
        ReflectionHelpers.callStaticMethod(request, "setDefaultInitialRetryDelay", ClassParameter.from(long.class, 10L));
        try {
            final SwipeRefreshLayout spinner = pull(myImages(main));
            waitFor("the refresh to end", () -> !spinner.isRefreshing());
        } finally {
            // The delay is static, so it is put back even when the wait fails, which keeps it out
            // of later tests in the same process.
            ReflectionHelpers.callStaticMethod(request, "setDefaultInitialRetryDelay", ClassParameter.from(long.class, 1000L));
        }
    }

    /**
     * Saves an ImageToApprove with the given approved state without going through AddImage. Its
     * image URL is the server URL with every parse/ replaced by images/green.png, so a URL ending
     * /parse/ becomes one ending /images/green.png.
     */
    private static void upload(ParseUser user, int approved) throws Exception {
        ImageToApprove image = new ImageToApprove();
        image.setLargeImageURL(RuntimeEnvironment.getApplication().getString(R.string.parse_server_url)
                .replace("parse/", "images/green.png"));
        image.setUser(user);
        image.setApproved(approved);
        image.save();
    }

    /** Picks the file in the chooser that the image tap opens, and crops it. */
    private static void choose(AddImage add, File image) {
        // The image area opens the system chooser; its intent must be a GET_CONTENT request, and
        // it is answered with the file's URI.
        add.findViewById(R.id.imgLayout).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // A storage permission request follows the pick only while the permission is missing, so
        // only a test's first pick takes this branch. Granting it in the shadow application as
        // well keeps later checks granted.
        if (add.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // the first pick asks for the storage permission, which is granted
            ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }
        // A real CropImageActivity is built from the crop intent, and the result code and intent
        // it has set after setup are handed back to AddImage.
        Intent crop = shadowOf(add).getNextStartedActivity();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(add).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /**
     * My Images is a child fragment of the fragment in the container; this gives null until an
     * AddedImagesFragment is attached, which is why callers wait on it.
     */
    private static View myImages(MainActivity main) {
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment fragment : home.getChildFragmentManager().getFragments()) {
            if (fragment instanceof AddedImagesFragment) {
                return fragment.getView();
            }
        }
        return null;
    }
}

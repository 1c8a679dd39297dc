/*
 * Lets the user choose an image, crop it, preview it, and then upload it with a smaller thumbnail
 * as a new ImageToApprove record. Tapping the image area opens the picker. onActivityResult then
 * either asks for storage permission or opens the cropper, and once cropping is done it stores
 * selectedUri and fileSizeInKB. Tapping upload compresses the image and chains three background
 * saves: the full file, then the thumbnail, then the record. Each save starts only after the
 * previous one succeeds. The uploading flag and the progress dialog stay set until that chain ends
 * or fails.
 */
package meltevel.com.hundred_in_1.Activity;

import meltevel.com.hundred_in_1.HundredIn1Application;
import meltevel.com.hundred_in_1.Models.ImageToApprove;
import meltevel.com.hundred_in_1.R;
import meltevel.com.hundred_in_1.Utils.UriHelper;
import meltevel.com.hundred_in_1.Utils.Utility;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class AddImage extends ThemeActivity {

    private final int RC_PICK_IMAGE = 1001;

    private final int RC_CAPTURE_IMAGE = 1002;

    private final int RC_CAMERA_PERMISSION = 1003;

    private final int RC_GALLERY_PERMISSION = 1004;

    /**
     * Upper limit in megabytes checked after cropping; a cropped file strictly larger than 3 MB is
     * rejected, so exactly 3 MB is accepted.
     */
    private final int MIN_FILE_SIZE = 3; //in megabytes

    /**
     * Set from the cropped file as megabytes (1024*1024 bytes) times 1000, and later multiplied by
     * 1000 again to give the stored byte size.
     */
    int fileSizeInKB = 0;

    /**
     * URI of the cropped image; null means there is nothing to upload, and it is reset to null
     * when the file is too large.
     */
    private Uri selectedUri;

    private ProgressDialog pd;

    private ImageView imgView;

    private Toolbar mToolbar;

    /**
     * Blocks a second upload while the save chain is running; every failure path and the final
     * save callback clear it.
     */
    private boolean uploading;

    /**
     * Kept across the storage permission request so onRequestPermissionsResult can start cropping
     * the same image.
     */
    Uri mCropImageUri;

    private String mCurrentPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is locked before the layout is inflated.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.fragment_add_image);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        imgView = (ImageView)findViewById(R.id.imgUpload);
        // One dialog is reused for every upload attempt and dismissed on each exit path.
        pd = new ProgressDialog(this);
    }

    @TargetApi(23)
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imgLayout:
                // The chooser's result comes back to onActivityResult with
                // CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE.
                CropImage.startPickImageActivity(this);
                break;
            case R.id.btnUpload:
                if(!uploading) {

                    if (selectedUri == null) {
                        Toast.makeText(this, "No image selected.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Set before any work so that repeated taps are ignored; each early return
                    // below clears it and dismisses the dialog.
                    uploading = true;

                    pd.setMessage("Uploading image...");
                    pd.setCancelable(false);
                    pd.show();

                    // getExtension returns null when the path has no usable dot, which ends the
                    // upload here before any decoding.
                    final String ext = getExtension(UriHelper.getPath(this, selectedUri));

                    if (ext == null) {
                        Toast.makeText(this, "Issue processing image.", Toast.LENGTH_SHORT).show();
                        uploading = false;
                        pd.dismiss();
                        return;
                    }

                    // Only the width and height are used later: they become the record's image
                    // dimensions and the base for its thumbnail dimensions.
                    final BitmapFactory.Options bmpOtions = Utility.getBitmapOptions(this,UriHelper.getPath(this, selectedUri));

                    final Bitmap bitmap = Utility.getBitmapFromRealPath(this, UriHelper.getPath(this, selectedUri), 2000);


                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    // The output format follows the file extension. PNG is lossless, so the
                    // quality value of 80 only affects JPEG. Any other extension stops here,
                    // before any network call.
                    if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    } else if (ext.equalsIgnoreCase("png")) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
                    } else {
                        Toast.makeText(this, "Only JPEG & PNG supported.", Toast.LENGTH_SHORT).show();
                        uploading = false;
                        pd.dismiss();
                        return;
                    }

                    final byte[] image = stream.toByteArray();

                    // The uploaded file is named "image." plus the original extension, for example
                    // image.png.
                    final ParseFile file = new ParseFile(String.format("image.%s", ext), image);

                    // The thumbnail and the record are created only inside this callback, so a
                    // failed full-size upload leaves nothing half-saved.
                    file.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {

                                // The thumbnail is 20% of the decoded bitmap on each side; for
                                // example, 2000x1500 gives 400x300, with the int cast truncating
                                // fractions.
                                final Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, (int) (bitmap.getWidth() * 0.2), (int) (bitmap.getHeight() * 0.2));

                                final ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
                                // There is no else branch here because the extension was already
                                // limited to jpg, jpeg or png above.
                                if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
                                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, thumbStream);
                                } else if (ext.equalsIgnoreCase("png")) {
                                    thumbnail.compress(Bitmap.CompressFormat.PNG, 80, thumbStream);
                                }

                                final byte[] thumb = thumbStream.toByteArray();

                                final ParseFile thumbFile = new ParseFile(String.format("thumbnail.%s", ext), thumb);

                                thumbFile.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            final ImageToApprove imageToApprove = new ImageToApprove();
                                            imageToApprove.setLargeImage(file);
                                            imageToApprove.setApproved(0);
                                            imageToApprove.setImageWidth(bmpOtions.outWidth);
                                            imageToApprove.setImageHeight(bmpOtions.outHeight);
                                            // For example, a 1.5 MB file gave fileSizeInKB 1500,
                                            // which is stored as 1,500,000.
                                            imageToApprove.setImageByteSize(fileSizeInKB*1000);
                                            // These dimensions are 20% of the source size from
                                            // bmpOtions, not measured from the thumbnail bitmap
                                            // itself.
                                            imageToApprove.setThumbnailWidth((int) (bmpOtions.outWidth * 0.2));
                                            imageToApprove.setThumbnailHeight((int) (bmpOtions.outHeight * 0.2));
                                            imageToApprove.setThumbnail(thumbFile);
                                            // A user without a name is stored with an empty string
                                            // instead of null.
                                            imageToApprove.setUserName(ParseUser.getCurrentUser().getString("name") != null ?ParseUser.getCurrentUser().getString("name") : "");
                                            imageToApprove.setUser(ParseUser.getCurrentUser());

                                            // Third and last save; the dialog and the uploading
                                            // flag are only released in its callback.
                                            imageToApprove.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    pd.dismiss();
                                                    if (e == null) {
                                                        uploading = false;
                                                        finish();
                                                        // The saved record is posted on the application bus
                                                        // so that other listeners can react to the new
                                                        // upload.
                                                        HundredIn1Application.getBus().post(imageToApprove);
                                                    } else {
                                                        uploading = false;
                                                        showException(e);
                                                    }
                                                }
                                            });

                                            // Both bitmaps can be released once the record save
                                            // starts, because their bytes were already copied into
                                            // the arrays uploaded earlier.
                                            thumbnail.recycle();
                                            bitmap.recycle();

                                        } else {
                                            uploading = false;
                                            pd.dismiss();
                                            showException(e);
                                        }
                                    }
                                });
                            } else {
                                uploading = false;
                                pd.dismiss();
                                showException(e);
                            }
                        }
                    });
                }
                break;
                default:
                break;
        }
    }

    /**
     * Turns Parse error codes into short toasts; only codes other than timeout and 1 print a stack
     * trace.
     */
    private void showException(com.parse.ParseException e) {
        if (e.getCode() == com.parse.ParseException.TIMEOUT) {
            Toast.makeText(this, "Timeout exception", Toast.LENGTH_SHORT).show();
        } else if (e.getCode() == 1) { // Parse's internal server error code
            Toast.makeText(this, "Internal server error", Toast.LENGTH_SHORT).show();
        } else {
            e.printStackTrace();
            Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
        }
    }

    @TargetApi(23)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handle result of CropImageActivity
        if (resultCode == RESULT_OK) {
            // Result of the chooser: either ask for read permission first or go straight to the
            // cropper.
            if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
                Uri imageUri = CropImage.getPickImageResultUri(this, data);

                // For API >= 23 we need to check specifically that we have permissions to read external storage.
                if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                    // request permissions and handle the result in onRequestPermissionsResult()
                    mCropImageUri = imageUri;
                    // The answer to this request is handled by the
                    // PICK_IMAGE_PERMISSIONS_REQUEST_CODE branch of onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                } else {
                    // no permissions required or already grunted, can start crop image activity
                    CropImage.activity(imageUri)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .start(this);
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                //the cropped image

                CropImage.ActivityResult result = (CropImage.ActivityResult) data.getExtras().get(CropImage.CROP_IMAGE_EXTRA_RESULT);
                // The cropper's output URI replaces any earlier selection.
                selectedUri = result.getUri();

                if (selectedUri != null) {
                    // The size check uses the cropped file on disk, not the original picked image.
                    File file = new File(UriHelper.getPath(this, selectedUri));

                    // Example: 3,670,016 bytes gives 3.5 MB and is rejected; 1,572,864 bytes gives
                    // 1.5 MB and fileSizeInKB 1500.
                    double fileMegaByteSize = ((double)file.length()/(1024*1024));
                    fileSizeInKB = (int) (fileMegaByteSize*1000);

                    Log.e("error", String.format("name = %s, path = %s, size = %d", file.getName(), file.getAbsolutePath(), file.length()));

                    // An oversized image clears selectedUri and returns early, so no preview is
                    // shown and upload reports that no image is selected.
                    if (fileMegaByteSize > MIN_FILE_SIZE) {
                        Toast.makeText(AddImage.this, String.format("Please select image of size less than %d MB", MIN_FILE_SIZE), Toast.LENGTH_SHORT).show();
                        selectedUri = null;
                        return;
                    }
                }

                Bitmap bitmap = Utility.getBitmapFromUri(this, Uri.parse(selectedUri.toString()), 512);
                // The preview is only updated after a crop that passed the size check.
                imgView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request code 2011, the picker is restarted when the permission is granted.
        if (requestCode == 2011) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.startPickImageActivity(this);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        }
        // This continues the permission request made in onActivityResult; the crop started here
        // does not set the guidelines option used on the direct path.
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.activity(mCropImageUri)
                        .start(this);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
       if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Returns the lowercased text after the last dot. For example, "photo.JPG" gives "jpg". A dot
     * at index 0 (".png"), a trailing dot ("photo.") or no dot at all gives null.
     */
    public static String getExtension(String path) {
        String extension = null;

        int i = path.lastIndexOf('.');

        if (i > 0 && i < path.length() - 1) {
            extension = path.substring(i + 1).toLowerCase();
        }

        return extension;
    }

}

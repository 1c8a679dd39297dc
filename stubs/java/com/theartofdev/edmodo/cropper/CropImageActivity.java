// Small working replacement for the image cropper's activity (not served here): crops the chosen image
// (the intent's data) to its whole area, i.e. copies it as it is to a cache file named with the source's
// extension, and finishes with RESULT_OK and an ActivityResult holding that file's Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getData();
        try {
            String extension = extensionOf(source);
            File cropped = new File(getCacheDir(), "cropped_" + System.currentTimeMillis()
                    + (extension == null ? "" : "." + extension));
            InputStream in = getContentResolver().openInputStream(source);
            OutputStream out = new FileOutputStream(cropped);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            Intent result = new Intent();
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(Uri.fromFile(cropped)));
            setResult(RESULT_OK, result);
        } catch (IOException e) {
            Log.e("CropImageActivity", "cannot read " + source, e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private String extensionOf(Uri source) {
        String name = source.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot > 0 && dot < name.length() - 1) {
            return name.substring(dot + 1);
        }
        String type = getContentResolver().getType(source);
        if (type == null) {
            return null;
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        return extension != null ? extension : type.substring(type.indexOf('/') + 1);
    }
}

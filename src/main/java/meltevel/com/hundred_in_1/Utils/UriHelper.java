/*
 * Turns a file or content uri into a filesystem path, asking the content resolver for the DATA
 * column when the uri is a content one.
 */
package meltevel.com.hundred_in_1.Utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriHelper {

    /** The file path of a file uri, or of a content uri through its DATA column; else null. */
    public static String getPath(Context context, Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // The column index is -1 when the provider has no DATA column, and moveToFirst
                    // fails on an empty result; both lead to null.
                    if (column >= 0 && cursor.moveToFirst()) {
                        return cursor.getString(column);
                    }
                } finally {
                    // The cursor is closed even when the path is returned from inside the try.
                    cursor.close();
                }
            }
            return null;
        }
        // Any other scheme, such as file, gives the uri's path part.
        return uri.getPath();
    }
}

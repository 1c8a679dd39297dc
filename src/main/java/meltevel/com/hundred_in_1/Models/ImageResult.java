/*
 * Shared base for Parse-backed image records. Subclasses supply the URLs, the uploader name and a
 * formatted date, while the counter methods default to doing nothing and getLikeCount returns 0.
 */
package meltevel.com.hundred_in_1.Models;

import com.parse.ParseObject;

public abstract class ImageResult extends ParseObject {

    public static final String COLUMN_CREATED_AT = "createdAt";

    public abstract String getImageUrl();
    public abstract String getLargeImageUrl();
    public abstract String getThumbNailImageUrl();
    public abstract String getUserName();
    public abstract String getCreatedDate();

    public void incrementErrorCount() {}

    public void incrementReportCount() {}

    public void incrementLikeCount() {}

    public int getLikeCount() { return 0; }
}

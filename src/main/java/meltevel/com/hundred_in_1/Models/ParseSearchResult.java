/*
 * Wraps one row of the Parse class "SearchResult" as a typed model, reading each field through the
 * inherited Parse getters keyed by the COLUMN_ constants. The string and size getters replace a
 * missing or empty value with a class default, so callers can use the result directly. The counter
 * methods only queue increments, which reach the server when the object is later saved.
 * getHeightToWidthRatio builds on the two thumbnail size getters, so their fallbacks also decide
 * the ratio.
 */
package meltevel.com.hundred_in_1.Models;

import android.text.TextUtils;

import com.parse.ParseClassName;
import com.parse.ParseFile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

@ParseClassName("SearchResult")
public class ParseSearchResult extends ImageResult
{
    public static final String DEFAULT_SEARCH_RESULT_IMAGE_URL = "";
    public static final String DEFAULT_USER_NAME = "Admin";
    public static final String DEFAULT_THUMBNAIL_RESULT_IMAGE_URL = "";
    public static final String DEFAULT_LARGE_IMAGE_URL = "";
    public static final String DEFAULT_IMAGE_TITLE = "test image";
    public static final String LAST_MODIFIED = "updatedAt";
    /**
     * Column keys must match the server-side column names character for character; with a mismatch
     * the defaulted getters below fall back to their defaults.
     */
    public static final String COLUMN_IMAGE_LINK = "ImageLink";
    public static final String COLUMN_WEBSITE_LINK = "WebsiteLink";
    public static final String COLUMN_THUMBNAIL_LINK = "ThumbnailLink";
    public static final String COLUMN_USERNAME = "userName";
    public static final String COLUMN_LARGE_IMAGE = "large_image";
    public static final String COLUMN_IMAGE_TITLE = "ImageTitle";
    public static final String COLUMN_THUMBNAIL_WIDTH = "ThumbnailWidth";
    public static final String COLUMN_THUMBNAIL_HEIGHT = "ThumbnailHeight";
    public static final String COLUMN_IMAGE_WIDTH = "ImageWidth";
    public static final String COLUMN_CATEGORY = "Category";
    public static final String COLUMN_CATEGORY_ID = "CategoryID";
    public static final String COLUMN_IMAGE_HEIGHT = "ImageHeight";
    public static final String COLUMN_REPORT_COUNT = "reportCount";
    public static final String COLUMN_ERROR_COUNT = "errorCounts";
    public static final String COLUMN_VIEW_COUNT = "viewCounts";
    public static final String COLUMN_CONTEXT_LINK = "ContextLink";
    public static final String COLUMN_PAGE_NO = "pageNumber";
    public static final String COLUMN_BYTE_SIZE = "ImageByteSize";
    public static final String CLASS_NAME = "SearchResult";
    /**
     * Private because only the comment-count accessors below use it.
     */
    private static final String COMMENT_COUNT = "commentCount";
    private static final int DEFAULT_THUMB_HEIGHT = 50;

    @Override
    public String getImageUrl()
    {
        String url = getString(COLUMN_IMAGE_LINK);
        if (TextUtils.isEmpty(url))
        {
            url = DEFAULT_SEARCH_RESULT_IMAGE_URL;
        }
        return url;
    }

    @Override
    public String getThumbNailImageUrl()
    {
        String url = getString(COLUMN_THUMBNAIL_LINK);
        if (TextUtils.isEmpty(url))
        {
            url = DEFAULT_THUMBNAIL_RESULT_IMAGE_URL;
        }
        return url;
    }

    public String getImageTitle()
    {
        String result = getString(COLUMN_IMAGE_TITLE);
        if (TextUtils.isEmpty(result))
        {
            result = DEFAULT_IMAGE_TITLE;
        }
        return result;
    }

    public String getWebLink()
    {
        return getString(COLUMN_CONTEXT_LINK);
    }

    public String getImageWebsiteUrl()
    {
        return getString(COLUMN_WEBSITE_LINK);
    }

    /**
     * Parse increments are applied atomically on the server, so views counted from different
     * devices add up rather than overwrite each other; the change is sent only when the object is
     * saved.
     */
    public void incrementViewCount()
    {
        increment(COLUMN_VIEW_COUNT, 1);
    }

    @Override
    public void incrementReportCount()
    {
        increment(COLUMN_REPORT_COUNT, 1);
    }

    @Override
    public void incrementErrorCount()
    {
        increment(COLUMN_ERROR_COUNT, 1);
    }

    @Override
    public String getLargeImageUrl()
    {
        String url = "";
        // The large image is kept as an uploaded Parse file rather than a link column, so its URL
        // comes from the file; a missing file or an empty URL falls back to the default.
        ParseFile file = getParseFile(COLUMN_LARGE_IMAGE);
        if (file != null)
        {
            url = file.getUrl();
        }
        if (TextUtils.isEmpty(url))
        {
            url = DEFAULT_LARGE_IMAGE_URL;
        }
        return url;
    }

    public int getThumbNailHeight()
    {
        // getInt yields 0 for a missing column, so an unset height and a stored zero or negative
        // height all become 50.
        int height = getInt(COLUMN_THUMBNAIL_HEIGHT);
        if (height <= 0)
        {
            height = DEFAULT_THUMB_HEIGHT;
        }
        return height;
    }

    public int getThumbnailWidth()
    {
        // The width fallback is the same 50, written as a literal.
        int width = getInt(COLUMN_THUMBNAIL_WIDTH);
        if (width <= 0)
        {
            width = 50;
        }
        return width;
    }

    public float getHeightToWidthRatio()
    {
        // Example: height 100 and width 50 give 2.0; with neither stored, both fall back to 50,
        // giving 1.0. The check below turns an infinite or zero ratio into 1, so callers get a
        // finite, non-zero factor.
        float ratio = ((float) getThumbNailHeight()) / ((float) getThumbnailWidth());
        if (ratio == Float.POSITIVE_INFINITY || ratio == Float.NEGATIVE_INFINITY || ratio == 0)
        {
            ratio = 1;
        }
        return ratio;
    }

    @Override
    public String getUserName()
    {
        String name = getString(COLUMN_USERNAME);
        if (TextUtils.isEmpty(name))
        {
            name = DEFAULT_USER_NAME;
        }
        return name;
    }

    public void serUserName(String name)
    {
        // Only changes the local copy; the name reaches the server once the object is saved.
        put(COLUMN_USERNAME, name);
    }

    @Override
    public String getCreatedDate()
    {
        // The pattern gives a two-digit day, the abbreviated month name, a comma and a four-digit
        // year, in the device's default locale and time zone; getCreatedAt is the server creation
        // time, so the object must have been saved.
        DateFormat df = new SimpleDateFormat("dd MMM, yyyy");
        String reportDate = df.format(getCreatedAt());
        return reportDate;
    }

    public int getCommentCount()
    {
        return getInt(COMMENT_COUNT);
    }

    public void incrementCommentCount()
    {
        increment(COMMENT_COUNT, 1);
    }

    @Override
    public void incrementLikeCount()
    {
        // Likes are stored under the same key that Comment.LIKE_COUNT names, so this class and
        // Comment use a column of the same name.
        increment(Comment.LIKE_COUNT, 1);
    }

    @Override
    public int getLikeCount()
    {
        return getInt(Comment.LIKE_COUNT);
    }
}

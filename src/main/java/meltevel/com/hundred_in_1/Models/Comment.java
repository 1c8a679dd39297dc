/*
 * Backs a Parse "Comment" row for a threaded comment list: the article id, the text, the author,
 * the parent comment id, the nesting level, and child and like counters. Setters call put, so
 * values reach the server only when the object is saved, while getters read the object's current
 * local state.
 */
package meltevel.com.hundred_in_1.Models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

@ParseClassName("Comment")
public class Comment extends ParseObject {

    public static String ARTICLE_ID = "articleId";
    public static String COMMENT = "comment";
    public static String USER_NAME = "userName";
    public static String USER_ID = "userId";
    public static String COMMENT_ID = "commentId";
    public static String CHILD_COUNT = "childCount";
    public static String LIKE_COUNT = "likeCount";
    public static String LEVEL = "level";
    public static String CHILD_COMMENTS = "childComments";

    public String getArtciceID() {
        return getString(ARTICLE_ID);
    }

    /**
     * Stores the id of the article this comment belongs to under articleId.
     */
    public void setArtciceID(String articleID) {
        put(ARTICLE_ID, articleID);
    }

    public String getComment() {
        return getString(COMMENT);
    }

    public void setComment(String comment) {
        put(COMMENT, comment);
    }

    public String getUserName() {
        return getString(USER_NAME);
    }

    public void setUserName(String userName) {
        put(USER_NAME, userName);
    }

    public String getUserId() {
        return getString(USER_ID);
    }

    public void setUserId(String userId) {
        put(USER_ID, userId);
    }

    /**
     * Returns the Parse objectId, which the server assigns, so it is null until the comment has
     * been saved.
     */
    public String getCommentId() {
        return getObjectId();
    }

    /**
     * Links a reply to its parent by writing the parent's id into the commentId column; the
     * comment's own id comes from getCommentId instead.
     */
    public void setParentCommentID(String commentID) {
        put(COMMENT_ID, commentID);
    }

    public boolean isDead() {
        return false;
    }

    public int getKidCount() {
        return getInt(CHILD_COUNT);
    }

    public List<Comment> getChildComments() {
        return null;
    }

    /**
     * Parse increment records an increase that is applied to the stored counter on save instead of
     * overwriting it, so increments from different clients add up.
     */
    public void incrementKidCount() {
        increment(CHILD_COUNT, 1);
    }

    public void incrementlikeCount() { increment(LIKE_COUNT, 1);}

    public boolean isContentExpanded() {
        return true;
    }

    public void setContentExpanded(boolean contentExpanded) {

    }

    /**
     * Nesting depth as stored, or 0 when it was never set.
     */
    public int getLevel() {
        return getInt(LEVEL);
    }

    public void setLevel(int level) {
        put(LEVEL, level);
    }

    /**
     * Formats the creation time as day, short month name and four-digit year, then appends " - "
     * and the author name. getCreatedAt is only set after the object has been saved or fetched.
     */
    public String getDisplayedTime() {
        DateFormat df = new SimpleDateFormat("dd MMM, yyyy");
        String reportDate = df.format(getCreatedAt());
        return reportDate + " - " + getUserName();

    }

    public boolean isCollapsed() {
        return false;
    }

    public void setCollapsed(boolean collapsed) {
    }

}

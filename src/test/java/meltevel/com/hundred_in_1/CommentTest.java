/*
 * Tests posting comments from an image's comment screen. A signed-in user's posts are stored with
 * their markup turned into HTML and are listed newest first, and an empty post only shows a toast.
 * A signed-out post shows a snackbar whose action opens the sign-in dialog, and nothing is stored.
 * The helpers find the comment fragment by its class-name tag and drive or read its widgets.
 */
package meltevel.com.hundred_in_1;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Fragment.CommentFragment;
import meltevel.com.hundred_in_1.Models.Comment;
import meltevel.com.hundred_in_1.Models.ParseSearchResult;

/** Comments. */
public class CommentTest extends AppTest {

    @Test
    public void aPostedCommentIsStoredForTheImageAndListedOnTop() throws Exception {
        // The test uses its own image in a random category, so the image's comment count starts at
        // zero and the lists other tests read don't show it.
        final ParseSearchResult image = ownImage();
        final MainActivity main = favouritesOf(image);
        ParseUser user = ParseUser.getCurrentUser();
        // The comment icon of the only favourite opens the comment fragment.
        itemAt(main.findViewById(R.id.searchItem_rv), 0).findViewById(R.id.comment_icon_parent).performClick();
        waitFor("the empty comments", () -> comments(main) != null
                && comments(main).findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        // An empty text must not be posted; the toast asks the user to enter a comment instead.
        post(main, "");
        assertEquals(main.getString(R.string.please_enter_comment), ShadowToast.getTextOfLatestToast());

        // Asterisks become italics: the list shows "First one", and the stored text has
        // "<i>one</i>".
        post(main, "First *one*");
        waitFor("the first comment", () -> "First one".equals(shown(main, 0)));
        post(main, "See Example.com/Pics and Example.com/Pics");
        waitFor("the second comment on top", () -> "See Example.com/Pics and Example.com/Pics".equals(shown(main, 0)));
        assertEquals("First one", shown(main, 1));

        // read back once the posts are done (a query during a post races the post's new object id)
        List<Comment> stored = ParseQuery.getQuery(Comment.class)
                .whereEqualTo(Comment.ARTICLE_ID, image.getObjectId()).addDescendingOrder("createdAt").find();
        // Only the two real posts are stored; the empty one was rejected.
        assertEquals(2, stored.size());
        // The query sorts by createdAt, newest first, so index 1 is the older, first post.
        Comment first = stored.get(1);
        assertEquals("First <i>one</i>", first.getComment());
        // each link is one anchor to the link as written
        assertEquals("See <a href='Example.com/Pics'>Example.com/Pics</a> and <a href='Example.com/Pics'>Example.com/Pics</a>",
                stored.get(0).getComment());
        // The comment keeps the poster's object id and the "name" field set by signUp.
        assertEquals(user.getObjectId(), first.getUserId());
        assertEquals(user.getString("name"), first.getUserName());
        // Each stored post raised the image's comment count by one, from 0 to 2.
        assertEquals(2, ParseQuery.getQuery(ParseSearchResult.class).get(image.getObjectId()).getCommentCount());
    }

    @Test
    public void postingSignedOutAsksToSignIn() throws Exception {
        final MainActivity main = startApp();
        // The test waits until the trending list is attached and has rows to tap.
        waitFor("the trending images", () -> main.findViewById(R.id.searchItem_rv) != null
                && ((RecyclerView) main.findViewById(R.id.searchItem_rv)).getAdapter().getItemCount() > 1);
        itemAt(main.findViewById(R.id.searchItem_rv), 0).findViewById(R.id.comment_icon_parent).performClick();
        waitFor("the comments", () -> comments(main) != null);
        String text = "Anonymous " + System.nanoTime();
        post(main, text);
        final View parent = main.findViewById(R.id.main_parent_layout);
        waitFor("the snackbar", () -> !snackbars(parent).isEmpty());
        // Exactly one snackbar shows the sign-in prompt; the snackbars helper ends each text with
        // a new line.
        assertEquals(main.getString(R.string.login_to_continue) + "\n", snackbars(parent));
        parent.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitFor("the sign-in dialog", () -> main.getSupportFragmentManager().findFragmentByTag("login") != null);
        // The nanoTime suffix makes the text unique, so a count of 0 shows that the signed-out
        // post was never saved.
        assertEquals(0, ParseQuery.getQuery(Comment.class).whereEqualTo(Comment.COMMENT, text).count());
    }

    private static View comments(MainActivity main) {
        CommentFragment fragment = (CommentFragment) main.getSupportFragmentManager()
                .findFragmentByTag(CommentFragment.class.getName());
        // This returns null until the fragment is added, so waitFor can poll it.
        return fragment == null ? null : fragment.getView();
    }

    private static void post(MainActivity main, String text) {
        ((EditText) comments(main).findViewById(R.id.edit_comment)).setText(text);
        comments(main).findViewById(R.id.send_comment).performClick();
    }

    /** The text of the comment list's row at the position, or null when there is none. */
    private static String shown(MainActivity main, int position) {
        RecyclerView list = comments(main).findViewById(R.id.recycler_view);
        // It returns null instead of failing, so waitFor keeps polling while rows are still
        // arriving.
        if (list.getAdapter() == null || list.getAdapter().getItemCount() <= position) {
            return null;
        }
        // itemAt scrolls to the row and lays it out, so its view holder exists before it is read.
        return ((TextView) itemAt(list, position).findViewById(R.id.comment_text)).getText().toString();
    }
}

/*
 * Tests the sign-in dialog that MainActivity opens from its drawer's sign-in item, covering email
 * registration and sign-in, the form's refusals, password reset, and the facebook sign-in with its
 * username dialog. Each test drives the dialog's views directly through the private helpers:
 * openDialog selects the drawer item and waits for the "login" fragment's dialog to show, and fill
 * and error reach into the fields' TextInputLayouts. Tests then wait for Parse's current user, a
 * toast, a snackbar or the drawer label to change. The current user is the state the steps share:
 * signing out through the drawer leaves an anonymous user linked, so an anonymous link after a
 * step shows that no one was signed in.
 */
package meltevel.com.hundred_in_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.facebook.StandInAccount;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import bolts.Task;

import meltevel.com.hundred_in_1.Activity.MainActivity;

/** The sign-in dialog. */
public class LoginTest extends AppTest {

    @Test
    public void registerSignOutAndSignInByEmail() throws Exception {
        final MainActivity main = startApp();
        final View dialog = openDialog(main);
        dialog.findViewById(R.id.regBtnContainer).performClick();
        // The nanoTime suffix gives each run a username and email the server has not seen, so the
        // registration cannot collide with users from earlier runs.
        final String name = "reg" + System.nanoTime();
        fill(dialog, R.id.txtInptusername, name);
        fill(dialog, R.id.emailid, name + "@example.com");
        fill(dialog, R.id.passwordP, "secret123");
        dialog.findViewById(R.id.policy_acceptance_checkbox).performClick();
        dialog.findViewById(R.id.doneBtnContainer).performClick();
        // The test moves on only when all three hold: the current user has the new name, is no
        // longer anonymous, and the dialog is closed.
        waitFor("the registration", () -> name.equals(ParseUser.getCurrentUser().getUsername())
                && !ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()) && dialog(main) == null);
        assertEquals("Registered.", ShadowToast.getTextOfLatestToast());
        // This queries the server by email, so the name column is checked as it was stored and not
        // only as the local user object holds it.
        assertEquals(name, ParseUser.getQuery().whereEqualTo("email", name + "@example.com").getFirst().getString("name"));
        assertEquals(main.getString(R.string.drawer_sign_out), signInItem(main));
        // The object id is kept so the later sign-in can be shown to return this same account, not
        // just one with a matching email.
        final String id = ParseUser.getCurrentUser().getObjectId();

        // While a user is signed in, selecting the sign-in item signs out. The next two assertions
        // show the user turned anonymous and the label back to sign-in.
        main.mDrawerResult.setSelection(MainActivity.DRAWER_SIGN_IN, true);
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        assertEquals(main.getString(R.string.drawer_sign_in), signInItem(main));

        View again = openDialog(main);
        fill(again, R.id.emailid, name + "@example.com");
        fill(again, R.id.passwordP, "secret123");
        again.findViewById(R.id.loginBtnContainer).performClick();
        // The sign-in counts only if it restores the object id kept above and closes the dialog.
        waitFor("the sign-in", () -> id.equals(ParseUser.getCurrentUser().getObjectId()) && dialog(main) == null);
        assertEquals("Login successful.", ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.drawer_sign_out), signInItem(main));
    }

    @Test
    public void theDialogRefusesWhatItsChecksFindAndTakesNoInputWhileSigningIn() throws Exception {
        // signUp supplies a server-side user whose username and email the form then collides with.
        // Logging out before startApp makes the app start without that user.
        ParseUser user = signUp();
        final String name = user.getUsername();
        final String email = user.getEmail();
        ParseUser.logOut();
        final MainActivity main = startApp();
        final View form = openDialog(main);
        form.findViewById(R.id.regBtnContainer).performClick();

        // registering: an empty form, an unaccepted policy, a taken username, then a taken email
        form.findViewById(R.id.doneBtnContainer).performClick();
        // All three errors are read straight after the click with no wait, so the empty-form
        // checks happen locally and at the same time.
        assertEquals(main.getString(R.string.empty_username), error(form, R.id.txtInptusername));
        assertEquals(main.getString(R.string.invalid_email), error(form, R.id.emailid));
        assertEquals(main.getString(R.string.invalid_pass), error(form, R.id.passwordP));
        fill(form, R.id.txtInptusername, name);
        // The "other" prefix makes the email free, so the username is the only conflict left for
        // the server to find.
        fill(form, R.id.emailid, "other" + email);
        fill(form, R.id.passwordP, "secret123");
        form.findViewById(R.id.doneBtnContainer).performClick();
        // With valid fields but the policy box unticked, the refusal appears in a snackbar rather
        // than as a field error.
        waitFor("the policy", () -> snackbars(form.getRootView()).contains("Privacy Policy"));
        form.findViewById(R.id.policy_acceptance_checkbox).performClick();
        form.findViewById(R.id.doneBtnContainer).performClick();
        // A taken username comes back from the server as an error on the username field, which is
        // why this step waits.
        waitFor("the taken username", () -> main.getString(R.string.user_Already_Regiter).equals(error(form, R.id.txtInptusername)));
        fill(form, R.id.txtInptusername, "other" + name);
        fill(form, R.id.emailid, email);
        form.findViewById(R.id.doneBtnContainer).performClick();
        // A taken email is reported in a snackbar, unlike a taken username.
        waitFor("the taken email", () -> snackbars(form.getRootView()).contains(main.getString(R.string.email_Already_Regiter)));
        // None of the refused registrations signed anyone in.
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        // The login form's email field still holds the taken, registered email from above, so only
        // the password is replaced before the sign-in.
        form.findViewById(R.id.backLoginTxt).performClick();

        // a wrong password: while it is checked the dialog takes no input
        fill(form, R.id.passwordP, "wrong123");
        form.findViewById(R.id.loginBtnContainer).performClick();
        // tap sends real touch events through the dialog's dispatchTouchEvent, unlike
        // performClick. This lets the dialog block input while the password is checked; the
        // register form must stay hidden.
        tap(form, R.id.regBtnContainer);
        waitFor("the wrong password", () -> main.getString(R.string.email_pass_incorret).equals(error(form, R.id.passwordP)));
        assertEquals(View.GONE, form.findViewById(R.id.registertext).getVisibility());
        // After the check has failed, the same tap opens the register form, which shows that input
        // is accepted again.
        tap(form, R.id.regBtnContainer);
        waitFor("the register form", () -> form.findViewById(R.id.registertext).getVisibility() == View.VISIBLE);
        form.findViewById(R.id.backLoginTxt).performClick();

        // A malformed email is refused locally, with no wait.
        fill(form, R.id.emailid, "not-an-email");
        form.findViewById(R.id.loginBtnContainer).performClick();
        assertEquals(main.getString(R.string.invalid_email), error(form, R.id.emailid));
        fill(form, R.id.emailid, "unknown" + email);
        fill(form, R.id.passwordP, "secret123");
        form.findViewById(R.id.loginBtnContainer).performClick();
        // An unknown email is refused with the same incorrect-email-or-password error as a wrong
        // password, placed on the password field.
        waitFor("the unknown email", () -> main.getString(R.string.email_pass_incorret).equals(error(form, R.id.passwordP)));
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));

        // closed once the email is found, while the password is checked: the refusal goes nowhere
        fill(form, R.id.emailid, email);
        fill(form, R.id.passwordP, "wrong123");
        form.findViewById(R.id.loginBtnContainer).performClick();
        // The sleep gives the background request wall-clock time to run, which idling the main
        // looper alone does not. The idle then runs whatever the request posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("login")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The wrong-password answer arrives after the dismissal. The test passes only if handling
        // it throws nothing and leaves the user anonymous.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
    }

    @Test
    public void aPasswordResetMailsTheUserAndAnUnknownEmailFails() throws Exception {
        final String email = signUp().getEmail();
        ParseUser.logOut();
        final MainActivity main = startApp();
        final View dialog = openDialog(main);
        fill(dialog, R.id.emailid, "not-an-email");
        dialog.findViewById(R.id.forgotPass).performClick();
        // A malformed email is refused before any reset request is sent.
        assertEquals(main.getString(R.string.invalid_email), error(dialog, R.id.emailid));

        fill(dialog, R.id.emailid, email);
        dialog.findViewById(R.id.forgotPass).performClick();
        waitFor("the reset", () -> snackbars(dialog.getRootView()).contains(main.getString(R.string.pass_reset_success)));
        // The double quotes keep the match from landing inside a longer address such as the
        // "unknown" one used below.
        waitFor("the mail", () -> mails().contains("\"" + email + "\""));

        fill(dialog, R.id.emailid, "unknown" + email);
        dialog.findViewById(R.id.forgotPass).performClick();
        // the email field's error for Parse's EMAIL_NOT_FOUND, the failure snackbar for other codes
        waitFor("the unknown email", () -> error(dialog, R.id.emailid) != null
                || snackbars(dialog.getRootView()).contains(main.getString(R.string.pass_reset_fail)));
        // "unknown" + email contains the real email as a substring, so this check looks for that
        // exact longer address to show that no mail went to it.
        assertFalse(mails().contains("unknown" + email));
    }

    @Test
    public void facebookFirstSignInAsksForAUsernameAndTheNextSignsInTheSameUser() throws Exception {
        String taken = signUp().getUsername();
        // the stand-in account starts unknown to the server
        Map<String, String> authData = new HashMap<>();
        authData.put("id", StandInAccount.ID);
        authData.put("access_token", StandInAccount.TOKEN);
        // Parse's logInWith returns the user bound to this auth data, creating one if there is
        // none. Deleting that user means the app's sign-in below is a first one.
        Task<ParseUser> known = ParseUser.logInWithInBackground("facebook", authData);
        known.waitForCompletion();
        known.getResult().delete();
        ParseUser.logOut();

        final MainActivity main = startApp();
        openDialog(main).findViewById(R.id.fbBttnContainer).performClick();
        waitFor("the username dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.enter_username) != null);
        final Dialog names = ShadowDialog.getLatestDialog();
        // The sign-in dialog has already closed by the time the username dialog shows.
        assertNull(dialog(main));
        final EditText username = names.findViewById(R.id.enter_username);
        // The username field is prefilled with the account's email.
        assertEquals(StandInAccount.EMAIL, username.getText().toString());
        names.findViewById(R.id.ok).performClick();
        assertTrue(names.isShowing()); // the policy is not accepted yet
        names.findViewById(R.id.policy_acceptance_checkbox).performClick();
        // A taken username, entered once the policy is ticked, is refused with an error on the
        // field while the dialog stays open.
        username.setText(taken);
        names.findViewById(R.id.ok).performClick();
        waitFor("the taken username", () -> username.getError() != null);
        String name = "fb" + System.nanoTime();
        username.setText(name);
        names.findViewById(R.id.ok).performClick();
        waitFor("the username", () -> !names.isShowing());
        final String id = ParseUser.getCurrentUser().getObjectId();
        // The user is fetched from the server to check that the name and id columns were saved
        // from the account's data.
        ParseUser stored = ParseUser.getQuery().get(id);
        assertEquals(name, stored.getUsername());
        assertEquals(StandInAccount.NAME, stored.getString("name"));
        assertEquals(StandInAccount.ID, stored.getString("id"));

        // This signs out, then signs in again with the same auth data.
        main.mDrawerResult.setSelection(MainActivity.DRAWER_SIGN_IN, true);
        openDialog(main).findViewById(R.id.fbBttnContainer).performClick();
        // An unchanged object id shows that the second sign-in reuses the user rather than
        // creating one.
        waitFor("the second sign-in", () -> id.equals(ParseUser.getCurrentUser().getObjectId()) && dialog(main) == null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no second username dialog
        assertEquals(main.getString(R.string.drawer_sign_out), signInItem(main));
    }

    /** The mails of the backend's mail stand-in (stubs/server/mail.log, see the README). */
    private static String mails() throws Exception {
        // The whole log is read as one string in the platform's default charset, from a path
        // relative to the working directory.
        return new String(Files.readAllBytes(Paths.get("stubs/server/mail.log")));
    }

    /** A finger's tap on the dialog's view, as the dialog receives it. */
    private static void tap(View dialog, int id) {
        View target = dialog.findViewById(id);
        // This is the target's centre from its left and top edges in its parent. For example, a
        // left of 40 and a width of 200 give an x of 140.
        float x = target.getLeft() + target.getWidth() / 2f;
        float y = target.getTop() + target.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        dialog.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP is stamped 50 ms after DOWN at the same point, so the pair reads as a short tap
        // rather than a long press.
        dialog.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View openDialog(MainActivity main) throws Exception {
        main.mDrawerResult.setSelection(MainActivity.DRAWER_SIGN_IN, true);
        // The dialog shows asynchronously after the selection, so the view is returned only once
        // dialog finds it showing.
        waitFor("the sign-in dialog", () -> dialog(main) != null);
        return dialog(main);
    }

    private static View dialog(MainActivity main) {
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("login");
        // This returns null unless the "login" fragment exists, has a dialog, and that dialog is
        // showing, so a dismissed dialog whose fragment lingers counts as closed.
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : fragment.getView();
    }

    /**
     * The ids name TextInputLayouts, not edit texts, so the text goes to each layout's inner
     * EditText. Any other view type fails the cast.
     */
    private static void fill(View dialog, int id, String text) {
        ((TextInputLayout) dialog.findViewById(id)).getEditText().setText(text);
    }

    private static String error(View dialog, int id) {
        CharSequence error = ((TextInputLayout) dialog.findViewById(id)).getError();
        // The CharSequence becomes a String, or null, so it can be compared with getString results
        // by equals.
        return error == null ? null : error.toString();
    }

    private static String signInItem(MainActivity main) {
        // The item's label is resolved against main's resources, so it can be compared directly
        // with getString.
        return ((PrimaryDrawerItem) main.mDrawerResult.getDrawerItem(MainActivity.DRAWER_SIGN_IN)).getName().getText(main);
    }
}

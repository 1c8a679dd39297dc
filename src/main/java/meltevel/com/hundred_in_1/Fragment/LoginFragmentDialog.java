/*
 * Runs a Parse-backed sign-in dialog that offers email/password login, registration, password
 * reset and Facebook login. A single `login` flag picks which of two layouts toggleView shows, and
 * onClick reads the three inputs, clears old errors and then acts on the id of the clicked view.
 * Email login first looks up a user by email to get the username, because Parse logs in by
 * username. On success the user is posted on the application's bus and the dialog dismisses; on
 * failure handleError or a Snackbar offers Retry, which re-enters the same handler. The static
 * sIsLoginDialogOpen is true while the fragment is attached, and the login, reset and registration
 * callbacks check it before touching views.
 */
package meltevel.com.hundred_in_1.Fragment;

import meltevel.com.hundred_in_1.HundredIn1Application;
import meltevel.com.hundred_in_1.R;
import meltevel.com.hundred_in_1.Utils.Utility;
import meltevel.com.hundred_in_1.customviews.CustomLinearLayout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;

/**
 * Handles clicks on the login, register, done, forgot-password and back-to-login views through
 * onClick. The Facebook, checkbox and policy-link views have their own listeners.
 */
public class LoginFragmentDialog extends DialogFragment implements
        View.OnClickListener {
    TextInputLayout mEmailInput = null;
    TextInputLayout mPasswordInput = null;
    TextInputLayout mUserName = null;
    /**
     * Button containers. toggleView shows login, Facebook and register in login mode, and only
     * done in register mode.
     */
    LinearLayout loginContainer, fbContainer, regContainer, doneContainer, policyLayout;
    TextView forgotText, usernameText, registerText, loginText, backLoginText;
    /**
     * Same view as `parent`, since both are found by R.id.parentRL. This reference anchors every
     * Snackbar, while `parent` carries the progress state.
     */
    LinearLayout parentLayout;
    /**
     * True selects the login layout and false the registration layout. validationHandling also
     * reads it to decide whether the username is required.
     */
    boolean login;
    CheckBox checkbox;
    View privacyPolicy;
    View termsAndConditions;
    private CustomLinearLayout parent;
    private View prgrssBar;
    /**
     * Copies the checkbox state on each user tap. validationHandling checks it only when the done
     * (register) button was pressed.
     */
    private boolean policyAccepted = false;
    /**
     * Static, so it is shared by all instances. It is set in onAttach and cleared in onDetach, and
     * async callbacks test it to skip UI work once the fragment has gone.
     */
    public static boolean sIsLoginDialogOpen = false;

    /**
     * Takes no arguments and stores nothing in an argument bundle. The dialog always starts in
     * login mode because onCreateView resets the flag.
     */
    public static LoginFragmentDialog newInstance() {
        LoginFragmentDialog fragment = new LoginFragmentDialog();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // Set before initView and toggleView, so every newly created view opens in login mode
        // whatever mode a previous view was in.
        login = true;
        initView(view);
        toggleView();
        // "undefined" is the default returned when no login id is stored. Only a stored value is
        // copied into the email field, and the compare ignores case.
        String id = Utility.getPreference(getActivity()).getString(getString(R.string.systemLoginID), "undefined");
        if (!id.equalsIgnoreCase("undefined")) {
            mEmailInput.getEditText().setText(id);
        }
        return view;
    }

    private void initView(View view) {
        loginContainer = (LinearLayout) view.findViewById(R.id.loginBtnContainer);
        fbContainer = (LinearLayout) view.findViewById(R.id.fbBttnContainer);
        regContainer = (LinearLayout) view.findViewById(R.id.regBtnContainer);
        doneContainer = (LinearLayout) view.findViewById(R.id.doneBtnContainer);
        checkbox = (CheckBox) view.findViewById(R.id.policy_acceptance_checkbox);
        privacyPolicy = view.findViewById(R.id.privacy_policy);
        termsAndConditions = view.findViewById(R.id.terms_and_conditions);
        loginContainer.setOnClickListener(this);
        regContainer.setOnClickListener(this);
        // Uses its own listener instead of onClick, so the Facebook flow skips keyboard hiding,
        // input validation and the policy check.
        fbContainer.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFBLoginButtonClicked(v);
                    }
                }
        );
        doneContainer.setOnClickListener(this);
        // A click listener, so policyAccepted tracks each tap the user makes on the box.
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                policyAccepted = checkbox.isChecked();
            }
        });
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the link in the activity's web view and then dismisses this dialog, so the
                // user has to reopen the login dialog afterwards.
                Utility.openWebViewFragment((AppCompatActivity) getActivity(), HundredIn1Application.getAdControl().privacyPolicyLink);
                LoginFragmentDialog.this.dismiss();
            }
        });
        termsAndConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.openWebViewFragment((AppCompatActivity) getActivity(), HundredIn1Application.getAdControl().termsAndConditionsLink);
                LoginFragmentDialog.this.dismiss();
            }
        });
        parent = (CustomLinearLayout) view.findViewById(R.id.parentRL);
        prgrssBar = view.findViewById(R.id.progrss);
        mEmailInput = (TextInputLayout) view.findViewById(R.id.emailid);
        mPasswordInput = (TextInputLayout) view.findViewById(R.id.passwordP);
        mUserName = (TextInputLayout) view.findViewById(R.id.txtInptusername);
        registerText = (TextView) view.findViewById(R.id.registertext);
        loginText = (TextView) view.findViewById(R.id.loginText);
        usernameText = (TextView) view.findViewById(R.id.txtUserName);
        forgotText = (TextView) view.findViewById(R.id.forgotPass);
        forgotText.setOnClickListener(this);
        backLoginText = (TextView) view.findViewById(R.id.backLoginTxt);
        backLoginText.setOnClickListener(this);
        parentLayout = (LinearLayout) view.findViewById(R.id.parentRL);
        policyLayout = (LinearLayout) view.findViewById(R.id.policy_layout);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Marks the dialog open as soon as it is attached, before any view exists.
        sIsLoginDialogOpen = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so callbacks that arrive later find it false and return without
        // touching the removed views.
        sIsLoginDialogOpen = false;
    }

    /**
     * Shows progress and starts a Parse login through Facebook. On an error, session-related codes
     * log out first, then a Snackbar offers Retry. A null user without an error gets the same
     * Retry. A new user goes on to saveUserFbInfo, which keeps the progress bar until its save
     * finishes. A returning user is posted on the bus and the dialog closes.
     */
    public void onFBLoginButtonClicked(final View view) {
        showProgress();
        // Passing this fragment makes the login result come back through onActivityResult, which
        // forwards it to ParseFacebookUtils.
        ParseFacebookUtils.logInWithReadPermissionsInBackground(this, Arrays.asList("public_profile, email"),
                new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException err) {
                        if (err != null) {
                            int errCode = err.getCode();
                            switch (errCode) {
                                case ParseException.MISSING_OBJECT_ID:
                                case ParseException.INVALID_SESSION_TOKEN:
                                case ParseException.INVALID_LINKED_SESSION:
                                    // These codes point to a stale or broken session. The current
                                    // Parse user is logged out so the Retry starts clean; other
                                    // codes keep the session.
                                    logout();
                                    break;
                                default:
                            }
                            Snackbar
                                    .make(parentLayout, R.string.login_fail, Snackbar.LENGTH_LONG)
                                    .setAction("Retry", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The view argument is only passed on to the next
                                            // retry and is never read. That is why the retries in
                                            // saveUserFbInfo can pass null.
                                            onFBLoginButtonClicked(view);
                                        }
                                    }).show();
                            hideProgress();
                        } else if (user == null) {
                            Snackbar
                                    .make(parentLayout, R.string.login_fail, Snackbar.LENGTH_LONG)
                                    .setAction("Retry", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            onFBLoginButtonClicked(view);
                                        }
                                    }).show();
                            hideProgress();
                        } else if (user.isNew()) {
                            // hideProgress is not called here. saveUserFbInfo hides the progress
                            // bar when its Graph request or save completes.
                            saveUserFbInfo();
                            Log.e("MyApp", "User signed up and logged in through Facebook!");
                        } else {
                            HundredIn1Application.getBus().post(ParseUser.getCurrentUser());
                            hideProgress();
                            dismiss();
                            Log.e("MyApp", "User logged in through Facebook!");
                        }
                    }
                });
    }

    /**
     * Logs out only when a current user exists, so calling it with no session does nothing.
     */
    public void logout() {
        if (ParseUser.getCurrentUser() != null) {
            ParseUser.logOut();
        }
    }

    /**
     * Asks the Graph API for the current Facebook profile, copies name, id, email and picture URL
     * onto the current Parse user, and saves. Once saved, it posts the user, may open the username
     * dialog for a newcomer, and dismisses. On a Graph error it logs out and offers Retry.
     */
    private void saveUserFbInfo() {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject obj,
                            GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if (error == null) {
                            final ParseUser user = ParseUser.getCurrentUser();
                            String name = obj.optString("name");
                            String email = obj.optString("email");
                            String id = obj.optString("id");
                            // Follows the picture.data.url path that the large-picture field
                            // request below returns.
                            String profileImg = obj.optJSONObject("picture").optJSONObject("data").optString("url");
                            Random rand = new Random();
                            // nextInt(100000) gives 0 to 99999, so x ranges from 1000000 to
                            // 1099999. For example, name "Ann Lee" with draw 4321 gives username
                            // "Ann Lee1004321", which keeps two users with the same display name
                            // from sharing a username.
                            int x = rand.nextInt(100000) + 1000000;
                            user.put("name", name);
                            user.setUsername(name + Integer.toString(x));
                            user.put("id", id);
                            // When Facebook returns an email, it replaces the generated username.
                            // The username is therefore the email if present, otherwise name plus
                            // number.
                            if (!TextUtils.isEmpty(email)) {
                                user.setUsername(email);
                                user.put("email_add", email);
                            }
                            user.put("ProfilePicURL", profileImg);
                            user.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e != null) {
                                        Snackbar
                                                .make(parentLayout, e.getMessage(), Snackbar.LENGTH_INDEFINITE)
                                                .setAction("Retry", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        onFBLoginButtonClicked(null);
                                                    }
                                                }).show();
                                        hideProgress();
                                    } else if (user.getString("name").equals("")) {
                                        user.put("name", user.getObjectId());
                                        user.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                hideProgress();
                                                if (e == null) {
                                                    HundredIn1Application.getBus().post(user);
                                                    // Needs an activity because the username dialog is
                                                    // built on it. The dialog lives on after this
                                                    // fragment dismisses, and only users Parse still
                                                    // flags as new are asked to pick a username.
                                                    if (getActivity() != null && user.isNew()) {
                                                        openUserNameDialog(getActivity());
                                                    }
                                                    dismiss();
                                                }
                                            }
                                        });
                                    } else {
                                        HundredIn1Application.getBus().post(user);
                                        if (getActivity() != null && user.isNew()) {
                                            openUserNameDialog(getActivity());
                                        }
                                        hideProgress();
                                        dismiss();
                                    }
                                }
                            });
                        } else {
                            // The Parse login succeeded but the profile fetch failed. Logging out
                            // drops that half-set-up session before the Retry is offered.
                            logout();
                            hideProgress();
                            Snackbar
                                    .make(parentLayout, R.string.login_fail, Snackbar.LENGTH_LONG)
                                    .setAction("Retry", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            onFBLoginButtonClicked(null);
                                        }
                                    }).show();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Requests the fields read in onCompleted. picture.type(large){url} produces the nested
        // picture.data.url object.
        parameters.putString("fields", "id,name,email,cover,picture.type(large){url}");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Runs every check instead of stopping at the first failure, so each bad field gets its error
     * at once. Username is required only in register mode. The policy check and the Snackbars
     * apply only to the done button. For example, a login with a bad email and an invalid password
     * sets two field errors and returns false with no Snackbar.
     */
    private boolean validationHandling(final String email, final String Password, final String username, final int viewID) {
        boolean validationState = true;
        if (!login && (username == null || username.isEmpty())) {
            mUserName.setError(getString(R.string.empty_username));
            if (viewID == R.id.doneBtnContainer) {
                Snackbar snackbar = Snackbar.make(parentLayout, R.string.empty_username_for_register, Snackbar.LENGTH_LONG);
                snackbar.show();
            }
            validationState = false;
        }
        if (!Utility.isValidEmail(email)) {
            mEmailInput.setError(getString(R.string.invalid_email));
            if (viewID == R.id.doneBtnContainer) {
                Snackbar snackbar = Snackbar.make(parentLayout, R.string.invalid_email_for_register, Snackbar.LENGTH_LONG);
                snackbar.show();
            }
            validationState = false;
        }
        if (!policyAccepted && viewID == R.id.doneBtnContainer) {
            Snackbar snackbar = Snackbar.make(parentLayout, "Your need to accept the \"Privacy Policy\" & \"Terms and Conditions\" to Continue", Snackbar.LENGTH_LONG);
            snackbar.show();
            validationState = false;
        }
        if (!Utility.isValidPassword(Password)) {
            mPasswordInput.setError(getString(R.string.invalid_pass));
            if (viewID == R.id.doneBtnContainer) {
                Snackbar.make(parentLayout, R.string.enter_pass_for_register, Snackbar.LENGTH_LONG).show();
            }
            validationState = false;
        }
        return validationState;
    }

    /**
     * Maps a Parse error code to field errors and Snackbars. It returns true for the codes it
     * recognises and false for the default case, which still shows a Retry Snackbar. isRegister
     * chooses between the register and login failure texts.
     */
    private boolean handleError(ParseException e, final View view, boolean isRegister) {
        boolean handled = false;
        int errCode = e.getCode();
        switch (errCode) {
            // One message on the password field covers both a wrong email and a wrong password for
            // this code.
            case ParseException.OBJECT_NOT_FOUND:
                mPasswordInput.setError(getString(R.string.email_pass_incorret));
                handled = true;
                break;
            case ParseException.USERNAME_TAKEN:
                mUserName.setError(getString(R.string.user_Already_Regiter));
                Snackbar.make(parentLayout, R.string.user_Already_Regiter, Snackbar.LENGTH_LONG).show();
                handled = true;
                break;
            case ParseException.EMAIL_TAKEN:
                mEmailInput.setError(e.getMessage());
                Snackbar.make(parentLayout, R.string.email_Already_Regiter, Snackbar.LENGTH_LONG).show();
                handled = true;
                break;
            case ParseException.INVALID_SESSION_TOKEN:
            case ParseException.INVALID_LINKED_SESSION:
                // A stale session is logged out before Retry. Retry calls onClick again with the
                // same view, which re-reads whatever the fields hold at that moment.
                logout();
                int resId = isRegister ? R.string.register_fail : R.string.login_fail;
                Snackbar
                        .make(parentLayout, resId, Snackbar.LENGTH_LONG)
                        .setAction("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LoginFragmentDialog.this.onClick(view);
                            }
                        }).show();
                handled = true;
                break;
            default:
                Snackbar
                        .make(parentLayout, isRegister ? R.string.register_fail : R.string.login_fail, Snackbar.LENGTH_LONG)
                        .setAction("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LoginFragmentDialog.this.onClick(view);
                            }
                        }).show();
                break;
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login started in onFBLoginButtonClicked completes only after its activity
        // result is forwarded here.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View view) {
        // Hides the soft keyboard using the clicked view's window token before any Snackbar or
        // error appears.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // All three fields are read and all errors cleared on every click, whatever the mode, so
        // only the current attempt's errors remain.
        String email = mEmailInput.getEditText().getText().toString();
        final String password = mPasswordInput.getEditText().getText().toString();
        final String usernameString = mUserName.getEditText().getText().toString();
        mEmailInput.setError(null);
        mPasswordInput.setError(null);
        mUserName.setError(null);
        switch (view.getId()) {
            case R.id.backLoginTxt:
                // Returns to login mode. Typed field values stay, because only visibility changes.
                login = true;
                toggleView();
                break;
            case R.id.forgotPass:
                // Uses the same email check as login. An invalid address only marks the field and
                // sends no request.
                if (!Utility.isValidEmail(email)) {
                    mEmailInput.setError(getString(R.string.invalid_email));
                } else {
                    showProgress();
                    // Re-reads the email field, which holds the same text as `email` since both
                    // are read within this call.
                    ParseUser.requestPasswordResetInBackground(mEmailInput.getEditText().getText().toString(),
                            new RequestPasswordResetCallback() {
                                public void done(ParseException e) {
                                    // If the dialog closed during the request, the result is
                                    // dropped and no Snackbar or error is shown.
                                    if (sIsLoginDialogOpen) {
                                        hideProgress();
                                        if (e == null) {
                                            Snackbar.make(parentLayout, R.string.pass_reset_success, Snackbar.LENGTH_LONG).show();
                                        } else {
                                            int errCode = e.getCode();
                                            switch (errCode) {
                                                // An unknown address is reported on the email field
                                                // with the server's message. Any other error offers
                                                // Retry.
                                                case ParseException.EMAIL_NOT_FOUND:
                                                    mEmailInput.setError(e.getMessage());
                                                    break;
                                                default:
                                                    Snackbar
                                                            .make(parentLayout, R.string.pass_reset_fail, Snackbar.LENGTH_LONG)
                                                            .setAction("Retry", new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    LoginFragmentDialog.this.onClick(view);
                                                                }
                                                            }).show();
                                                    break;
                                            }
                                        }
                                    }
                                }
                            });
                }
                break;
            case R.id.loginBtnContainer:
                // The login button is visible only in login mode, so `login` is true here and the
                // username is not checked.
                if (!validationHandling(email, password, usernameString, view.getId())) {
                    break;
                }
                showProgress();
                // Login needs the username, which may differ from the email: a Facebook account
                // gets the email or name plus number, and registration uses the typed username.
                // The email is first resolved to a user.
                ParseQuery<ParseUser> parseQuery = ParseQuery.getQuery(ParseUser.class);
                parseQuery.whereEqualTo("email", email);
                parseQuery.getFirstInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(ParseUser object, ParseException e) {
                        if (sIsLoginDialogOpen) {
                            if (e == null && object != null) {
                                // Uses the username found for that email with the typed password,
                                // so a wrong password surfaces from this call rather than from the
                                // lookup.
                                ParseUser.logInInBackground(object.getUsername(), password,
                                        new LogInCallback() {
                                            public void done(ParseUser user, ParseException err) {
                                                if (sIsLoginDialogOpen) {
                                                    hideProgress();
                                                    if (user != null) {
                                                        HundredIn1Application.getBus().post(user);
                                                        Toast.makeText(getActivity(), "Login successful.", Toast.LENGTH_SHORT).show();
                                                        dismiss();
                                                    } else {
                                                        handleError(err, view, false);
                                                    }
                                                } else if (user != null) {
                                                    HundredIn1Application.getBus().post(user);
                                                }
                                            }
                                        });
                            } else {
                                // No user found for this email, or the query failed
                                hideProgress();
                                // Covers both a failed lookup and a lookup with no result. The
                                // Parse error is routed through the same handling as a failed
                                // login.
                                handleError(e, view, false);
                            }
                        }
                    }
                });
                break;
            case R.id.doneBtnContainer:
                if (!validationHandling(email, password, usernameString, view.getId())) {
                    break;
                }

                // An anonymous current user is reused so that signing up upgrades that account.
                // Any other logged-in user is logged out and replaced by a fresh ParseUser. With
                // no current user, a new one is created.
                ParseUser user = ParseUser.getCurrentUser();
                if (user != null) {
                    if (!ParseAnonymousUtils.isLinked(user)) {
                        ParseUser.logOut();
                        user = new ParseUser();
                    }
                } else {
                    user = new ParseUser();
                }
                final ParseUser finalUser = user;
                // The typed username serves as both username and display name. The email is stored
                // in the standard email field and in email_add.
                finalUser.setUsername(usernameString);
                finalUser.setPassword(password);
                finalUser.setEmail(email);
                finalUser.put("email_add", email);
                finalUser.put("name", usernameString);
                showProgress();
                finalUser.signUpInBackground(new SignUpCallback() {
                    @Override
                    public void done(ParseException e) {
                        hideProgress();
                        if (e == null) {
                            final ParseUser currentUser = ParseUser.getCurrentUser();
                            // Same objectId fallback as the Facebook path, applied after signup
                            // because only then does the user have an objectId.
                            if (currentUser.getString("name").equals("")) {
                                currentUser.put("name", currentUser.getObjectId());
                                currentUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        // Posts and dismisses only when the follow-up save
                                        // succeeds and the dialog is still attached. Otherwise it
                                        // stays silent.
                                        if (sIsLoginDialogOpen && e == null) {
                                            HundredIn1Application.getBus().post(finalUser);
                                            Toast.makeText(getActivity(), "Registered.", Toast.LENGTH_SHORT).show();
                                            dismiss();
                                        }
                                    }
                                });
                            } else {
                                HundredIn1Application.getBus().post(currentUser);
                                dismiss();
                                Toast.makeText(getActivity(), "Registered.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (sIsLoginDialogOpen) {
                                // Passes true so the failure text reads as a registration failure.
                                // Retry reruns the done button with the current field values.
                                handleError(e, view, true);
                            }
                        }
                    }
                });
                break;
            case R.id.regBtnContainer:
                // Switches to register mode. The done button and policy checkbox replace the login
                // and Facebook buttons.
                login = false;
                toggleView();
                break;
        }
    }

    /**
     * To control different display of container after button has been clicked
     */
    private void toggleView() {
        // Backlogin text is INVISIBLE rather than GONE in login mode, and the forgot text likewise
        // in register mode, so each still reserves its space and the layout does not shift between
        // modes.
        if (login) {
            loginText.setVisibility(View.VISIBLE);
            registerText.setVisibility(View.GONE);
            mUserName.setVisibility(View.GONE);
            forgotText.setVisibility(View.VISIBLE);
            loginContainer.setVisibility(View.VISIBLE);
            fbContainer.setVisibility(View.VISIBLE);
            doneContainer.setVisibility(View.GONE);
            regContainer.setVisibility(View.VISIBLE);
            backLoginText.setVisibility(View.INVISIBLE);
            policyLayout.setVisibility(View.GONE);
        } else {
            backLoginText.setVisibility(View.VISIBLE);
            loginText.setVisibility(View.GONE);
            registerText.setVisibility(View.VISIBLE);
            mUserName.setVisibility(View.VISIBLE);
            forgotText.setVisibility(View.INVISIBLE);
            loginContainer.setVisibility(View.GONE);
            fbContainer.setVisibility(View.GONE);
            doneContainer.setVisibility(View.VISIBLE);
            regContainer.setVisibility(View.GONE);
            policyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each async path pairs this with hideProgress. The custom parent is flagged as in progress
     * and the spinner is shown; hideProgress undoes both.
     */
    private void showProgress() {
        parent.setInPorgress(true);
        prgrssBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        parent.setInPorgress(false);
        prgrssBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a non-cancelable dialog on the given activity that lets a new Facebook user pick a
     * username and accept the policies. It requires a current Parse user, whose username is
     * prefilled: the email or name plus number set in saveUserFbInfo.
     */
    public void openUserNameDialog(Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        LayoutInflater inflater = context.getLayoutInflater();
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.dialog_enter_username, null);
        final EditText userNameText = (EditText) layout.findViewById(R.id.enter_username);
        final View okButton = layout.findViewById(R.id.ok);
        final View progressBar = layout.findViewById(R.id.progressbar);
        final CheckBox checkbox = (CheckBox) layout.findViewById(R.id.policy_acceptance_checkbox);
        final View warningText = layout.findViewById(R.id.checkbox_text_below);
        // The warning under the checkbox is hidden while the box is checked and shown again when
        // it is cleared.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                warningText.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
        final ParseUser currentUser = ParseUser.getCurrentUser();
        if (!TextUtils.isEmpty(currentUser.getUsername())) {
            userNameText.setText(currentUser.getUsername());
        }
        builder.setView(layout);
        final AlertDialog customDialog = builder.create();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String username = userNameText.getText().toString();
                // An empty username or an unchecked box keeps the dialog open with a hint. This
                // checkbox is local to the dialog, separate from policyAccepted.
                if (TextUtils.isEmpty(username)) {
                    userNameText.setError("please enter username");
                    return;
                }
                if (!checkbox.isChecked()) {
                    Snackbar snackbar = Snackbar.make(view, "Your need to accept the \"Privacy Policy\" &amp; \"Terms and Conditions\" to Continue", Snackbar.LENGTH_LONG);
                    snackbar.show();
                    return;
                }
                currentUser.setUsername(username);
                progressBar.setVisibility(View.VISIBLE);
                // OK stays disabled until the save returns, so a second tap cannot start a
                // parallel save. It is re-enabled whatever the outcome.
                okButton.setEnabled(false);
                currentUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        progressBar.setVisibility(View.GONE);
                        okButton.setEnabled(true);
                        if (e == null) {
                            // Because the dialog cannot be cancelled, a successful save is the
                            // only way it closes. The updated user is then posted on the bus.
                            customDialog.dismiss();
                            HundredIn1Application.getBus().post(currentUser);
                        } else if (e.getCode() == ParseException.USERNAME_TAKEN) {
                            // A taken username leaves the dialog open so the user can try another
                            // name. Any other error shows the server's message on the field.
                            userNameText.setError("username already exist try different");
                        } else {
                            userNameText.setError(e.getMessage());
                        }
                    }
                });
            }
        });
        customDialog.show();
    }
}

// Stand-in for Parse's Facebook sign-in (no Facebook service here): signs the StandInAccount in through
// the real Parse SDK with authData "facebook" {id, access_token}, which the backend accepts, sets it as
// the current AccessToken and answers the LogInCallback on the main thread.
package com.parse;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.StandInAccount;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;

public final class ParseFacebookUtils {
    private ParseFacebookUtils() {
    }

    public static void initialize(Context context) {
        // nothing to set up: there is no Facebook SDK behind the stand-in
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // the stand-in starts no Facebook activity, so no result is ever its own
        return false;
    }

    public static void logInWithReadPermissionsInBackground(Fragment fragment, Collection<String> permissions,
                                                            final LogInCallback callback) {
        final AccessToken accessToken = new AccessToken(StandInAccount.TOKEN, StandInAccount.ID);
        Map<String, String> authData = new HashMap<String, String>();
        authData.put("id", accessToken.getUserId());
        authData.put("access_token", accessToken.getToken());
        ParseUser.logInWithInBackground("facebook", authData).continueWith(new Continuation<ParseUser, Void>() {
            @Override
            public Void then(Task<ParseUser> task) {
                if (task.isFaulted()) {
                    Exception error = task.getError();
                    callback.done(null, error instanceof ParseException ? (ParseException) error : new ParseException(error));
                } else {
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.done(task.getResult(), null);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }
}

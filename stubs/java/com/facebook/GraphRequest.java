// Stand-in for Facebook's graph request (no Facebook service here): the me request answers the
// StandInAccount's id, name, email and picture.data.url, limited to the asked "fields", on the main
// thread; a missing or foreign access token answers an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAccessToken == null || !StandInAccount.ID.equals(mAccessToken.getUserId())
                        || !StandInAccount.TOKEN.equals(mAccessToken.getToken())) {
                    mCallback.onCompleted(null, new GraphResponse(new FacebookRequestError("invalid access token")));
                    return;
                }
                try {
                    mCallback.onCompleted(me(), new GraphResponse(null));
                } catch (JSONException e) {
                    mCallback.onCompleted(null, new GraphResponse(new FacebookRequestError(e.getMessage())));
                }
            }
        });
    }

    private JSONObject me() throws JSONException {
        JSONObject all = new JSONObject()
                .put("id", StandInAccount.ID)
                .put("name", StandInAccount.NAME)
                .put("email", StandInAccount.EMAIL)
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", StandInAccount.PICTURE_URL)));
        String fields = mParameters.getString("fields");
        if (fields == null) {
            // With no fields parameter this stub answers every field, whereas the Graph API's me
            // endpoint answers only id and name by default.
            return all;
        }
        // "id,name,picture.type(large){url}": each field's name ends at its first '.', '(' or '{'
        JSONObject asked = new JSONObject();
        for (String field : fields.split(",")) {
            // Modifiers such as type(large) and sub-field lists are dropped, so the same stored
            // value comes back, while the Graph API applies them.
            String name = field.trim().split("[.({]")[0];
            if (all.has(name)) {
                asked.put(name, all.get(name));
            }
        }
        return asked;
    }
}

// Stand-in for Facebook's graph response (no Facebook service here): carries the request's error, if any.
package com.facebook;

public class GraphResponse {
    private final FacebookRequestError mError;

    GraphResponse(FacebookRequestError error) {
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}

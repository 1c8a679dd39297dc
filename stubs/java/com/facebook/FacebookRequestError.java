// Stand-in for Facebook's request error (no Facebook service here): why a graph request failed.
package com.facebook;

public class FacebookRequestError {
    private final String mMessage;

    FacebookRequestError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + mMessage;
    }
}

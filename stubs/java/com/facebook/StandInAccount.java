// The one stand-in Facebook account (no Facebook service here) that ParseFacebookUtils signs in and
// the me request describes. The backend accepts the token "stand-in-token-" + ID for this ID.
package com.facebook;

public final class StandInAccount {
    public static final String ID = "100000000000001";
    public static final String NAME = "Sam Standin";
    public static final String EMAIL = "sam.standin@example.com";
    public static final String PICTURE_URL = "https://example.com/stand-in/" + ID + "/picture.jpg";
    public static final String TOKEN = "stand-in-token-" + ID;

    private StandInAccount() {
    }
}

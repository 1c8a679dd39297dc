// Stand-in for MoPub's error codes (no ad service here): the reasons a failed load may give.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    NETWORK_FAILURE,
    UNSPECIFIED
}

package com.caltanix.sdk.commoncallback;

import com.caltanix.sdk.CGError;

/**
 * Result of a call that only succeeds or fails: a null error means success.
 */
public interface CallbackWithError {
    void callbackWithError(CGError error);
}

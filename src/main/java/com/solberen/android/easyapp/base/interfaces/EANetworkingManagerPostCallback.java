package com.solberen.android.easyapp.base.interfaces;

/**
 * Receives the body of a request made through EANetworkingManager, on the UI thread.
 */
public interface EANetworkingManagerPostCallback {
    void receivedPostResponseAsString(String response);
}

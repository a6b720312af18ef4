/*
 * Stand-in for Google Play services' GoogleApiClient (not served here): the signed-in player's
 * connection that GameHelper hands out. It holds the Google account the player signed in with.
 */
package com.google.android.gms.common.api;

public class GoogleApiClient {
    private String mAccountName = null;

    public void connect(String accountName) {
        mAccountName = accountName;
    }

    public void disconnect() {
        mAccountName = null;
    }

    public boolean isConnected() {
        return mAccountName != null;
    }

    public String getAccountName() {
        return mAccountName;
    }
}

/*
 * Stand-in for Google Play Games' GamesActivityResultCodes (play-services-games is not served here):
 * the result code a games screen returns when the client has to connect again.
 */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    private GamesActivityResultCodes() {
    }
}

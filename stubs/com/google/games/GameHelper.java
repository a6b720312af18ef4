/*
 * Stand-in for the Play Games sign-in helper GameHelper (not served here; the Play Games servers can't
 * be had). It signs the player in with the first Google account on the device, found through
 * AccountManager, and reports to its listener at once.
 */
package com.google.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.UUID;

public class GameHelper {
    private static final String TAG = "GameHelper";
    public static final String ACCOUNT_TYPE_GOOGLE = "com.google";

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();

        void onSignInSucceededWithToken(String token);
    }

    private Activity mActivity;
    private final int mRequestedClients;
    private boolean mDebugLog = false;
    private GameHelperListener mListener = null;
    private final GoogleApiClient mGoogleApiClient = new GoogleApiClient();
    // False once the player signs out, until a sign-in the player starts.
    private boolean mConnectOnStart = true;
    private String mAccessToken = null;
    private String mSignInError = null;

    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
        mRequestedClients = clientsToUse;
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
        debugLog("setup: clients " + mRequestedClients);
    }

    public void onStart(Activity activity) {
        mActivity = activity;
        if (mConnectOnStart) {
            connect();
        }
    }

    public void onStop() {
        mGoogleApiClient.disconnect();
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        debugLog("onActivityResult: req=" + requestCode + ", resp=" + responseCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        debugLog("onRequestPermissionsResult: " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }

    public void disconnect() {
        mGoogleApiClient.disconnect();
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    public boolean isSignedIn() {
        return mGoogleApiClient.isConnected();
    }

    public void beginUserInitiatedSignIn() {
        mConnectOnStart = true;
        connect();
    }

    public void signOut() {
        mConnectOnStart = false;
        mGoogleApiClient.disconnect();
    }

    public Dialog makeSimpleDialog(String text) {
        return new AlertDialog.Builder(mActivity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
    }

    public Dialog makeSimpleDialog(String title, String text) {
        return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(text)
                .setNeutralButton(android.R.string.ok, null).create();
    }

    public String getSignInError() {
        return mSignInError;
    }

    public String getUserId() {
        return mGoogleApiClient.getAccountName();
    }

    public String getAccessToken() {
        return isSignedIn() ? mAccessToken : null;
    }

    private void connect() {
        Account[] accounts = AccountManager.get(mActivity).getAccountsByType(ACCOUNT_TYPE_GOOGLE);
        if (accounts.length == 0) {
            mSignInError = "No Google account on this device.";
            debugLog("sign-in failed: " + mSignInError);
            mListener.onSignInFailed();
            return;
        }
        mSignInError = null;
        mAccessToken = UUID.randomUUID().toString();
        mGoogleApiClient.connect(accounts[0].name);
        debugLog("signed in");
        mListener.onSignInSucceededWithToken(mAccessToken);
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}

/*
 * Serves as the host Activity the Robolectric tests launch, so the library runs under a real
 * Activity lifecycle. Each listener answer becomes a "call: value" string, which the tests find by
 * its prefix.
 */
package com.milevo.SKLEGIONZ;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cyritix.dpl.DPLibrary;
import com.cyritix.dpl.DPListener;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The example host: an Activity like a game's. It creates and wires DPLibrary, LzFacebook and
 * LzWebView, hears DPLibrary as its DPListener and forwards its lifecycle to the three. Each answer
 * is logged (tag GameActivity) and kept, in order, in heard. The game's native side is
 * ShadowLzFacebook.
 */
public class GameActivity extends Activity implements DPListener {
    private static final String TAG = "GameActivity";

    /**
     * Synchronized because answers may be added off the main thread; code that iterates it must
     * still lock it, as DPLibraryTest.heard does.
     */
    public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    public final LzFacebook facebook = new LzFacebook();
    public final LzWebView webView = new LzWebView();

    private void hear(String call, String value) {
        Log.i(TAG, call + ": " + value);
        // Tests parse this format by cutting off the call name and ": " to get the payload.
        heard.add(call + ": " + value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DPLibrary is set up first, with this Activity as both its context and its listener,
        // before the Facebook and web view parts.
        DPLibrary.getInstance().init(this, this);
        facebook.Init(this, savedInstanceState);
        webView.Initialize(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // DPLibrary hears only onStart and onStop; Facebook hears resume, pause, destroy and saved
        // state.
        DPLibrary.getInstance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        facebook.onResume();
    }

    @Override
    protected void onPause() {
        // Forwarded before super.onPause, as onStop also forwards before super.onStop.
        facebook.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        DPLibrary.getInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        facebook.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Facebook writes its session into the saved bundle, so a recreated activity can restore
        // it.
        facebook.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to DPLibrary, which tells its own request codes, such as the billing
        // and games screens, from the others.
        DPLibrary.getInstance().onActivityResult(requestCode, resultCode, data);
        // Facebook's login screen answers the session that started it.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DPLibrary.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onGcmRegister(String regId) {
        hear("onGcmRegister", regId);
    }

    @Override
    public void onProductsComplete(String data) {
        hear("onProductsComplete", data);
    }

    @Override
    public void onProductsFail(String message) {
        hear("onProductsFail", message);
    }

    @Override
    public void onPurchaseComplete(String data) {
        hear("onPurchaseComplete", data);
    }

    @Override
    public void onPurchaseCancel(String message) {
        hear("onPurchaseCancel", message);
    }

    @Override
    public void onPurchaseFail(String message) {
        hear("onPurchaseFail", message);
    }

    @Override
    public void onSignInComplete(String data) {
        hear("onSignInComplete", data);
    }

    @Override
    public void onSignInFail(String message) {
        hear("onSignInFail", message);
    }
}

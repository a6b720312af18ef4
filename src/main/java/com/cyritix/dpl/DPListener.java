package com.cyritix.dpl;

/**
 * What the game hands to DPLibrary.init: every result of the library comes back through it.
 * onGcmRegister is called from a background thread; the others on the thread that gave the answer.
 */
public interface DPListener {
    void onGcmRegister(String regId);

    void onProductsComplete(String data);
    void onProductsFail(String message);

    void onPurchaseComplete(String data);
    void onPurchaseCancel(String message);
    void onPurchaseFail(String message);

    void onSignInComplete(String data);
    void onSignInFail(String message);
}

/*
 * Stand-in for the Google Play billing helper IabHelper (com.android.vending.billing.util is not
 * served, and there is no Play Store here). The store lives in this process: its catalogue is empty
 * until a caller fills it with addToCatalogue, and completed purchases stay owned, for every helper,
 * until they are consumed. It answers unpaid: a purchase completes only when the store's purchase
 * screen comes back with RESULT_OK and purchase data signed for the key given to the constructor.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public static final String ITEM_TYPE_INAPP = "inapp";
    /** The store's purchase screen, started for a result. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static final Map<String, SkuDetails> sCatalogue = new LinkedHashMap<String, SkuDetails>();
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final String mSignatureBase64;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener = null;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The context is ignored in this stub, whereas the library keeps it to bind to the billing
        // service.
        mSignatureBase64 = base64PublicKey;
    }

    /** Puts a product in the store's catalogue. */
    public static void addToCatalogue(String sku, String price, String description) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("productId", sku);
        o.put("type", ITEM_TYPE_INAPP);
        o.put("price", price);
        o.put("description", description);
        sCatalogue.put(sku, new SkuDetails(o.toString()));
    }

    /**
     * This stub answers at once on the caller's thread, whereas the library first binds to the
     * billing service and reports only when it connects.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * This stub only drops the pending listener, whereas the library's dispose also unbinds from
     * the billing service.
     */
    public void dispose() {
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    /**
     * The details of moreSkus that the store knows and of the owned ones, and the purchases owned.
     * An owned purchase not signed for this helper's key fails the query, with no inventory.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        // This stub runs synchronously and calls the listener before returning, whereas the
        // library queries on a background thread and posts the result to the UI thread.
        Inventory inv = new Inventory();
        for (Purchase p : sOwned.values()) {
            if (!verify(p.getOriginalJson(), p.getSignature())) {
                listener.onQueryInventoryFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (querying owned items)."), null);
                return;
            }
            inv.addPurchase(p);
        }
        if (querySkuDetails) {
            List<String> skus = new ArrayList<String>(sOwned.keySet());
            if (moreSkus != null) {
                skus.addAll(moreSkus);
            }
            for (String sku : skus) {
                if (sCatalogue.containsKey(sku)) {
                    inv.addSkuDetails(sCatalogue.get(sku));
                }
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (sOwned.containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item Already Owned"), null);
            return;
        }
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // This stub starts a plain intent for a result, whereas the library gets a buy intent from
        // the billing service and launches it with startIntentSenderForResult.
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("ITEM_ID", sku).putExtra("DEVELOPER_PAYLOAD", extraData), requestCode);
    }

    /** False for a result that is not that of the purchase screen this helper started. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        IabResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (purchaseData == null || signature == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
        } else if (!verify(purchaseData, signature)) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
        } else {
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                sOwned.put(purchase.getSku(), purchase);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // This stub consumes synchronously and matches by order id, whereas the library consumes
        // by purchase token through the service on a background thread.
        Purchase owned = purchase == null ? null : sOwned.get(purchase.getSku());
        if (owned == null || !owned.getOrderId().equals(purchase.getOrderId())) {
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming: item not owned."));
        } else {
            sOwned.remove(purchase.getSku());
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
        }
    }

    /** SHA1withRSA over the purchase data, against the app's public key (Base64, X.509). */
    private boolean verify(String purchaseData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}

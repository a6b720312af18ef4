package com.cyritix.dpl;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.games.GameHelper;
import com.skplanet.dev.guide.helper.CommandBuilder;
import com.skplanet.dev.guide.helper.ConverterFactory;
import com.skplanet.dev.guide.helper.ParamsBuilder;
import com.skplanet.dev.guide.pdu.Response;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that links one Activity and one DPListener to billing, game services, GCM and local
 * notifications. Results go back only through the listener.
 */
public class DPLibrary implements GameHelper.GameHelperListener{
    private static final String TAG = "DPL";

    static final int IN_APP_BILLING_REQUEST = 10001;

    static final int SHOW_ACHIEVEMENT_REQUEST = 7001;
    static final int SHOW_LEADERBOARD_REQUEST = 7002;
    static final int AUTH_REQUEST = 7000;


    private static DPLibrary _instance = null;
    private Activity _activity = null;
    private DPListener _listener = null;

    // -- GOOGLE GAME
    private GameHelper _helper = null;

    // -- GCM
    static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private GoogleCloudMessaging _gcm = null;

    private DPLibrary() {
    }

    public static DPLibrary getInstance() {
        if (_instance == null) {
            // Created on first use and never replaced; later calls return the same object.
            _instance = new DPLibrary();
        }
        return _instance;
    }

    /**
     * Calling init again replaces the activity and listener but keeps the existing GameHelper.
     * Play services are checked before GCM is touched, so _gcm stays null when they are
     * unavailable.
     */
    public void init(Activity activity, DPListener listener) {
        _activity = activity;
        _listener = listener;

        if (checkPlayServices() == true) {
            _gcm = GoogleCloudMessaging.getInstance(_activity);
            gcmRegisterInBackground();
        }

        if (_helper == null) {
            getGameHelper();
        }
        _helper.setup(this);
    }

    /**
     * Releases only the billing helper. _iabSetup and the product and purchase maps stay as they
     * are; iabEnd resets all of them.
     */
    public void dispose() {
        if (_iabHelper != null) {
            _iabHelper.dispose();
            _iabHelper = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // The billing helper gets the first chance at every result; a result it handles never
        // reaches GameHelper.
        if (_iabHelper != null && _iabHelper.handleActivityResult(requestCode, resultCode, data) == true) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
            // --- We don't have to send an event to helper.
        } else {
            // A games UI that comes back asking to reconnect disconnects the helper before the
            // helper sees the result.
            if ( (requestCode == SHOW_ACHIEVEMENT_REQUEST || requestCode == SHOW_LEADERBOARD_REQUEST)
                    && (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
                ) {
                Log.d(TAG, "RESULT_RECONNECT_REQUIRED");
                _helper.disconnect();
            }
            _helper.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (_helper != null) {
            _helper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Requires init first, because _helper is used without a null check.
     */
    public void onStart() {
        // GameHelper
        _helper.onStart(_activity);
    }

    public void onStop() {
        // GameHelper
        _helper.onStop();
    }

    public String getBundleVersion() {
        String result = null;
        try {
            PackageManager packageManager = _activity.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(_activity.getPackageName(), 0);
            result = info.versionName;
        } catch (Exception e) {
        }
        // Null when the package lookup fails.
        return result;
    }

    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, _activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            // Returns false both when a recovery dialog is shown and when the error cannot be
            // recovered.
            return false;
        }
        return true;
    }

    public void gcmRegisterInBackground() {
        Log.e(TAG, "!!! Register In Background !!!");
        String projectID = "";
        try {
            PackageManager pm = _activity.getPackageManager();
            String packageName = _activity.getPackageName();
            ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // The project ID comes from the manifest meta-data key below. Missing meta-data or a
            // failed lookup ends the method with no registration attempt.
            projectID = info.metaData.getString("com.cyritix.dpl.ProjectID");
        }catch(Exception e) {
            return;
        }
        Log.e(TAG, "!!! Project ID: " + projectID + " !!!");

        final String fprojectID = projectID;

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                String msg = "";
                try {
                    String regId = _gcm.register(fprojectID);
                    msg = "Device registered, registration ID=" + regId;

                    // This runs on the AsyncTask worker thread, so onGcmRegister is called off the
                    // UI thread. After an IOException the listener is not called at all.
                    gcmSendRegistrationId(regId);
                } catch (IOException ex) {
                    msg = "Error: " + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object msg) {
                Log.d(TAG, msg.toString());
            }
        }.execute(null, null, null);
    }

    public void gcmSendRegistrationId(String regId) {
        _listener.onGcmRegister(regId);
    }

    public void cancelLocalNotifications() {
        AlarmService.cancelLocalNotifications(_activity.getApplicationContext());

        NotificationManager mgr = (NotificationManager)_activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, along with the scheduled alarms.
        mgr.cancelAll();
    }

    public void registerLocalNotification(int delay, String message) {
        AlarmService.scheduleLocalNotification(_activity.getApplicationContext(), delay, message);
    }

    /**
     * One shared Toast is reused, so a new message replaces the text shown instead of queuing
     * behind it. It is created lazily with the first service's application context.
     */
    private static Toast toast = null;
    public static void showToastMessage(final IntentService service, Handler handler, final String message) {
        // Posted through the handler because IntentService work runs on a worker thread. The
        // handler must belong to a thread with a looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (toast == null) {
                    toast = Toast.makeText(service.getApplicationContext(), "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            }
        });
    }

    public static void showNotification(IntentService service, String message) {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources res = service.getResources();
        PackageManager pm = service.getPackageManager();
        String packageName = service.getPackageName();

        Intent intent = pm.getLaunchIntentForPackage(packageName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(service.getApplicationContext(), 0, intent, 0);

        Date date = new Date();
        // The id is the current time in milliseconds cut to its low 32 bits and may be negative.
        // Each call usually gets a new id, so notifications stack. Two calls in the same
        // millisecond share an id, and the second replaces the first.
        int notiId = (int)(date.getTime());

        // Get Power Manager
        PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        // Get Wakelock from PowerManager
        PowerManager.WakeLock wakelock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "DPL"
        );
        // Turn on the Screen
        wakelock.acquire(5000L);

        // Falls back from push_icon to app_icon; if neither drawable exists, the id stays 0.
        int iconResourceID = res.getIdentifier("push_icon", "drawable", packageName);
        if (iconResourceID == 0) {
            iconResourceID = res.getIdentifier("app_icon", "drawable", packageName);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(iconResourceID);
        builder.setAutoCancel(true);
        builder.setTicker(message);
        builder.setContentTitle(service.getApplicationInfo().loadLabel(pm));
        builder.setContentText(message);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setGroup(packageName);
        builder.setGroupSummary(false);

        Notification note = builder.build();
        notificationManager.notify(notiId, note);

        Log.d(TAG, "Show notification with UID: " + notiId);
    }

    private void onProductsComplete(String data) {
        _listener.onProductsComplete(data);
    }

    private void onProductsFail(String message) {
        _listener.onProductsFail(message);
    }

    private void onPurchaseComplete(String data) {
        _listener.onPurchaseComplete(data);
    }

    private void onPurchaseCancel(String message) {
        _listener.onPurchaseCancel(message);
    }

    private void onPurchaseFail(String message) {
        _listener.onPurchaseFail(message);
    }


//  >>>> -- INAPPPURCHASE V3

    private boolean _iabSetup = false;
    private IabHelper _iabHelper = null;
    private Map<String, SkuDetails> _iabProducts = null;
    private Map<String, Purchase> _iabPurchases = null;


    private IabHelper.OnConsumeFinishedListener iabConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isFailure() == true) {

            } else {
                String orderID = purchase.getOrderId();
                // Only a successful consume removes the entry. After a failure it stays, so the
                // same order ID can be consumed again.
                _iabPurchases.remove(orderID);
            }
        }
    };

    private IabHelper.QueryInventoryFinishedListener iabQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.d(TAG, "Query inventory finished: " + result + ", inventory: " + (inv == null ? null : inv.getAllDetailSkus()));

            if (result.isFailure() == true) {
                return;
            }

            // Cheking Products
            List<String> detailSkus = inv.getAllDetailSkus();
            for (String item : detailSkus) {
                SkuDetails detail = inv.getSkuDetails(item);
                _iabProducts.put(item, detail);
            }

            // Cheking Purchases...
            List<Purchase> owned = inv.getAllPurchases();
            // Every owned purchase found at startup is reported as a completion, so purchases left
            // unconsumed in an earlier session reach the listener again.
            for (Purchase purchase : owned) {
                String orderID = purchase.getOrderId();
                _iabPurchases.put(orderID, purchase);

                onPurchaseComplete(iabReceiptFromPurchase(purchase));
            }
        }
    };

    private IabHelper.QueryInventoryFinishedListener iabQueryProductsFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (result.isFailure() == true) {
                onProductsFail(result.getMessage());
            } else {
                // Cheking Products
                List<String> detailSkus = inv.getAllDetailSkus();
                for (String item : detailSkus) {
                    SkuDetails detail = inv.getSkuDetails(item);
                    _iabProducts.put(item, detail);
                }

                Log.d(TAG, "Query products finished: " + result.getMessage() + ", inventory: " + inv.getAllDetailSkus());
                onProductsComplete(iabProductsFromInvetory(inv));
            }
        }
    };

    public void iabBegin(String key) {
        Log.d(TAG, "IAB BEGIN");

        _iabHelper = new IabHelper(_activity, key);
        // Each call starts with empty maps, dropping products and purchases known from a previous
        // begin.
        _iabProducts = new HashMap<String, SkuDetails>();
        _iabPurchases = new HashMap<String, Purchase>();

        // _iabSetup becomes true only after setup succeeds. Until then iabProducts and iabPurchase
        // fail immediately.
        _iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    Log.e(TAG, "Cannot Initialize IAB");
                } else {
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _iabSetup = true;
                            _iabHelper.queryInventoryAsync(iabQueryInventoryFinishedListener);
                        }
                    });
                }
            }
        });
    }

    public void iabProducts(final String[] productIDs) {
        if (_iabSetup == false) {
            onProductsFail("IAB Didn't Initialized!");
        } else {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Details are fetched for the given IDs and merged into _iabProducts; an
                    // existing SKU is overwritten.
                    _iabHelper.queryInventoryAsync(true, Arrays.asList(productIDs), iabQueryProductsFinishedListener);
                }
            });
        }
    }

    public void iabPurchase(String productID) {
        if (_iabSetup == false) {
            onPurchaseFail("IAB Didn't Initialized!");
        } else if (_iabProducts.containsKey(productID) == false) {
            onPurchaseFail("Call Products first!");
        } else {
            String payload = "";
            Log.d(TAG, "Purchase " + productID);

            _iabHelper.launchPurchaseFlow(_activity, productID, IN_APP_BILLING_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                    if (result.isFailure() == true) {
                        if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                            onPurchaseCancel(result.getMessage());
                        } else {
                            onPurchaseFail(result.getMessage());
                        }
                    } else {
                        String orderID = purchase.getOrderId();
                        // Stored by order ID so that iabConsume can find the purchase later.
                        _iabPurchases.put(orderID, purchase);
                        onPurchaseComplete(iabReceiptFromPurchase(purchase));
                    }
                }
            }, payload);
        }
    }

    /**
     * Result looks like {"sku":{"price":"...","desc":"..."}}; null if JSON building fails.
     */
    public String iabProductsFromInvetory(Inventory inv) {
        String result = null;
        try {
            JSONObject json = new JSONObject();
            List<String> detailSkus = inv.getAllDetailSkus();
            for (String item : detailSkus) {
                SkuDetails detail = inv.getSkuDetails(item);

                JSONObject sub = new JSONObject();
                sub.put("price", detail.getPrice());
                sub.put("desc", detail.getDescription());
                json.put(item, sub);
            }
            result = json.toString();
        } catch (JSONException e) {

        }
        return result;
    }

    public String iabReceiptFromPurchase(Purchase purchase) {
        String result = null;
        try {
            JSONObject json = new JSONObject();
            json.put("data", purchase.getOriginalJson());
            json.put("signature", purchase.getSignature());
            // Requires the purchase's SKU to already be in _iabProducts, filled by a products or
            // inventory query.
            json.put("product", _iabProducts.get(purchase.getSku()).getOriginalJson());
            result = json.toString();
        } catch (JSONException e) {

        }
        return result;
    }

    public void iabConsume(final String orderID) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The order ID must come from a completion reported in this session.
                Purchase purchase = _iabPurchases.get(orderID);
                _iabHelper.consumeAsync(purchase, iabConsumeFinishedListener);
            }
        });
    }

    public void iabEnd() {
        // The helper is disposed even when setup failed, since it may still hold the billing
        // service. iabBegin is needed again before any further billing call.
        if (_iabHelper != null) {
            _iabHelper.dispose();
        }

        _iabSetup = false;
        _iabHelper = null;
        _iabProducts = null;
        _iabPurchases = null;
    }

// <<<< -- INAPPPURCHASE V3

//  >>>> -- INAPPPURCHASE TELECOM

    private String _telecomAppID;
    private IapPlugin _telecomPlugin;
    /**
     * Stays null until a history response arrives, and telecomIabPurchase refuses to run until
     * then. Values are 1 after a payment, or the validity reported by history and consume
     * responses. A value above 0 blocks buying that product again.
     */
    private Map<String, Integer> _telecomPurchases = null;

    private IapPlugin.RequestCallback TelecomPaymentCallback = new IapPlugin.RequestCallback() {
        @Override
        public void onError(String reqid, String errcode, String errmsg) {
            Log.d(TAG, "onPurchaseError: " + errmsg);
            onPurchaseFail(errmsg);
        }

        @Override
        public void onResponse(IapResponse iapResponse) {
            String response = iapResponse.getContentToString();
            Log.d(TAG, "onPurchaseResponse: " + response);

            Response res = ConverterFactory.getConverter().fromJson(response);
            // A non-zero result code goes through onError, so the listener sees onPurchaseFail and
            // the products are not marked.
            if (Integer.parseInt(res.result.code) != 0) {
                onError("", res.result.code, res.result.message);
                return;
            } else {
                for (Response.Product prop : res.result.product) {
                    _telecomPurchases.put(prop.id, 1);
                }
            }

            onPurchaseComplete(response);
        }
    };

    private IapPlugin.RequestCallback TelecomProductsCallback = new IapPlugin.RequestCallback() {
        @Override
        public void onError(String reqid, String errcode, String errmsg) {
            onProductsFail(errmsg);
        }

        @Override
        public void onResponse(IapResponse iapResponse) {
            Log.d(TAG, "onProductsResponse: " + iapResponse.getContentToString());

            Response res = ConverterFactory.getConverter().fromJson(iapResponse.getContentToString());
            if (Integer.parseInt(res.result.code) != 0) {
                onError("", res.result.code, res.result.message);
                return;
            }

            JSONObject json = new JSONObject();
            // Prices are formatted as Korean won. For example, 1000 becomes 1,000 with the won
            // sign in front.
            NumberFormat formatter = DecimalFormat.getCurrencyInstance(Locale.KOREA);

            try {
                for (Response.Product prop : res.result.product) {
                    JSONObject obj = new JSONObject();
                    obj.put("price", formatter.format(prop.price));
                    obj.put("desc", prop.name);
                    json.put(prop.id, obj);
                }
            } catch (JSONException je) {
                Log.d(TAG, "JsonException: " + je.getMessage());
            }
            onProductsComplete(json.toString());
        }
    };

    private IapPlugin.RequestCallback TelecomHistoriesCallback = new IapPlugin.RequestCallback() {
        @Override
        public void onError(String reqid, String errcode, String errmsg) {
            Log.d(TAG,"onHistoriesError: " + errmsg);
        }

        @Override
        public void onResponse(IapResponse iapResponse) {
            String response = iapResponse.getContentToString();
            Log.d(TAG, "onHistoriesResponse: " + response);

            Response res = ConverterFactory.getConverter().fromJson(response);

            if (_telecomPurchases == null) {
                // Created on the first history response, whatever its result code.
                _telecomPurchases = new HashMap<String, Integer>();
            }

            if (Integer.parseInt(res.result.code) != 0) {
                onError("", res.result.code, res.result.message);
                return;
            } else {
                for (Response.Product prop : res.result.product) {
                    _telecomPurchases.put(prop.id, prop.validity);
                }
            }
            // The whole history also goes to onPurchaseComplete, so the listener gets both payment
            // and history responses through the same call.
            onPurchaseComplete(response);
        }
    };

    private IapPlugin.RequestCallback TelecomConsumeCallback = new IapPlugin.RequestCallback() {
        @Override
        public void onError(String reqid, String errcode, String errmsg) {
            Log.d(TAG, "onConsumeError: " + errmsg);
        }

        @Override
        public void onResponse(IapResponse iapResponse) {
            String response = iapResponse.getContentToString();
            Log.d(TAG, "onConsumeResponse: " + response);

            Response res = ConverterFactory.getConverter().fromJson(response);

            // Consume responses only update _telecomPurchases; the listener is told nothing on
            // success or on error.
            if (Integer.parseInt(res.result.code) != 0) {
                onError("", res.result.code, res.result.message);
                return;
            } else {
                for (Response.Product prop : res.result.product) {
                    _telecomPurchases.put(prop.id, prop.validity);
                }
            }
        }
    };

    public void telecomIabBegin(final String key, final boolean isDebug) {
        _telecomAppID = key;

        // The plugin is created on the UI thread. Each telecom request is also posted with
        // runOnUiThread, so requests issued later from the same thread find the plugin already
        // set.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String mode = isDebug == true ? "development" : "release";
                _telecomPlugin = IapPlugin.getPlugin(_activity, mode);
            }
        });
    }

    public void telecomIabProducts(String[] productIDs) {
        CommandBuilder builder = new CommandBuilder();
        final String param = builder.requestProductInfo(_telecomAppID);

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle reqBundle = _telecomPlugin.sendCommandRequest(param, TelecomProductsCallback);
                // A null bundle or an empty req.id means the request was not accepted, and the
                // failure is reported at once.
                if (reqBundle == null) {
                    onProductsFail("Products failed.");
                } else {
                    String reqid = reqBundle.getString("req.id");
                    if (reqid == null || reqid.length() == 0) {
                        onProductsFail("Products failed.");
                    }
                }
            }
        });
    }

    public void telecomIabPurchase(String productID, String tid) {
        if (_telecomPurchases == null) {
            onPurchaseFail("History request didn't finished.");
        } else if (_telecomPurchases.containsKey(productID) == true && _telecomPurchases.get(productID) > 0) {
            onPurchaseFail("Already have item.");
        } else {
            ParamsBuilder builder = new ParamsBuilder();
            builder.put("appid", _telecomAppID);
            builder.put("product_id", productID);
            builder.put("product_name", "");
            builder.put("tid", tid);
            builder.put("bpinfo", "");

            final String param = builder.build();
            Log.d(TAG, param);

            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle reqBundle = _telecomPlugin.sendPaymentRequest(param, TelecomPaymentCallback);
                    if (reqBundle == null) {
                        onPurchaseFail("Payment failed.");
                    } else {
                        String reqid = reqBundle.getString("req.id");
                        if (reqid == null || reqid.length() == 0) {
                            onPurchaseFail("Payment failed.");
                        }
                    }
                }
            });
        }
    }

    public void telecomIabHistories() {
        CommandBuilder builder = new CommandBuilder();
        final String param = builder.requestPurchaseHistory(_telecomAppID);

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle reqBundle = _telecomPlugin.sendCommandRequest(param, TelecomHistoriesCallback);
                if (reqBundle == null) {
                    Log.d(TAG, "History request failed!");
                } else {
                    String reqid = reqBundle.getString("req.id");
                    if (reqid == null || reqid.length() == 0) {
                        Log.d(TAG, "History request failed!");
                    }
                }
            }
        });
    }

    public void telecomIabConsume(String productID) {
        CommandBuilder builder = new CommandBuilder();
        final String param = builder.changeProductProperties(_telecomAppID, "subtract_points", productID);

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle reqBundle = _telecomPlugin.sendCommandRequest(param, TelecomConsumeCallback);

                if (reqBundle == null) {
                    Log.d(TAG, "Consume request failed!");
                } else {
                    String reqid = reqBundle.getString("req.id");
                    if (reqid == null || reqid.length() == 0) {
                        Log.d(TAG, "Consume request failed!");
                    }
                }
            }
        });
    }

// <<<< -- INAPPPURCHASE TELECOM

//  >>>> -- GAMESERVICE V3

    private String getSignInInfo(String token, String userID) {
        // Produces {"token":...,"user_id":...}; null if JSON building fails.
        String result = null;
        try {
            JSONObject json = new JSONObject();
            json.put("token", token);
            json.put("user_id", userID);
            result = json.toString();
        } catch(JSONException e) {
            Log.e(TAG, "getSignInInfo exception: " + e);
        }
        return result;
    }

    public GameHelper getGameHelper() {
        if (_helper == null) {
            // Client flags: games and plus
            _helper = new GameHelper(_activity, 3);

            _helper.enableDebugLog(true);
        }

        return _helper;
    }

    protected GoogleApiClient getApiClient() {
        return _helper.getApiClient();
    }

    protected boolean isSignedIn() {
        return _helper.isSignedIn();
    }

    protected void beginUserInitiatedSignIn() {
        _helper.beginUserInitiatedSignIn();
    }

    protected void signOut() {
        _helper.signOut();
    }

    protected void showAlert(String message) {
        _helper.makeSimpleDialog(message).show();
    }

    protected void showAlert(String title, String message) {
        _helper.makeSimpleDialog(title, message).show();
    }

    protected void setAchievement(String achivementID, int step) {
        // Calls made while signed out are dropped, not queued.
        if (isSignedIn() == true) {
            Games.Achievements.setSteps(getApiClient(), achivementID, step);
        }
    }

    protected void incrAchievement(String achivementID, int step) {
        if (isSignedIn() == true) {
            Games.Achievements.increment(getApiClient(), achivementID, step);
        }
    }

    protected void unlockAchievement(String achivementID) {
        if (isSignedIn() == true) {
            Games.Achievements.unlock(getApiClient(), achivementID);
        }
    }

    protected void showAchievements() {
        if (isSignedIn() == true) {
            Intent intent = Games.Achievements.getAchievementsIntent(getApiClient());
            // The request code is checked in onActivityResult for the reconnect case.
            _activity.startActivityForResult(intent, SHOW_ACHIEVEMENT_REQUEST);
        }
    }

    protected void reportLeaderboard(String leaderboardID, long score) {
        if (isSignedIn() == true) {
            Games.Leaderboards.submitScore(getApiClient(), leaderboardID, score);
        }
    }

    protected void showLeaderboard(String leaderboardID) {
        if (isSignedIn() == true) {
            Intent intent = Games.Leaderboards.getLeaderboardIntent(getApiClient(), leaderboardID);
            _activity.startActivityForResult(intent, SHOW_LEADERBOARD_REQUEST);
        }
    }

    @Override
    public void onSignInFailed() {
        // The listener gets an empty string when the helper has no error.
        String error = "";
        if (_helper.getSignInError() != null) {
            error = _helper.getSignInError().toString();
        }
        Log.d(TAG, "onSignInFailed :" + error);
        _listener.onSignInFail(error);
    }

    @Override
    public void onSignInSucceeded() {
        // A success without a user ID is reported to the listener as a failure.
        if (_helper.getUserId() == null) {
            Log.d(TAG, "onSignInSucceeded called but _helper.getUserId is null");
            onSignInFailed();
        } else {
            String data = getSignInInfo(_helper.getAccessToken(), _helper.getUserId());

            // The access token is kept out of the log
            Log.d(TAG, "onSignInSucceeded : " + _helper.getUserId());
            _listener.onSignInComplete(data);
        }
    }

    @Override
    public void onSignInSucceededWithToken(String token) {
        if (_helper.getUserId() == null) {
            Log.d(TAG, "onSignInSucceededWithToken called but _helper.getUserId is null");
            onSignInFailed();
        } else {
            // Produces the same JSON as onSignInSucceeded, built from the helper's access token.
            String data = getSignInInfo(_helper.getAccessToken(), _helper.getUserId());

            // The access token is kept out of the log
            Log.d(TAG, "onSignInSucceededWithToken : " + _helper.getUserId());
            _listener.onSignInComplete(data);
        }
    }
// <<<< -- GAMESERVICE V3

    // *** OTHER UTILITY FUNCTIONS
    public String getAndroidID() {
        return Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

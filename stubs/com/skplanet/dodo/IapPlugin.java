/*
 * Stand-in for the T store in-app purchase plug-in IapPlugin (com.skplanet is not served, and the
 * T store app it talks to can't be had). The store lives in this process: its products (none until a
 * caller adds them with addProduct) and the products the user holds, with their validity. Requests
 * return a Bundle with a new "req.id" at once and are answered later on the main thread. A payment
 * answers unpaid unless a caller lets payments through with setPaymentAllowed.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class IapPlugin {
    public static final String CODE_OK = "0000";
    public static final String CODE_NOT_PAID = "9100";
    public static final String CODE_NO_PRODUCT = "9200";
    public static final String CODE_BAD_REQUEST = "9900";

    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String reqid, String errcode, String errmsg);
    }

    // product id -> {id, name, price}
    private static final Map<String, JSONObject> sProducts = new LinkedHashMap<String, JSONObject>();
    // product id -> validity, for the products the user holds
    private static final Map<String, Integer> sHeld = new LinkedHashMap<String, Integer>();
    private static boolean sPaymentAllowed = false;
    private static int sLastRequestId = 0;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mMode;

    private IapPlugin(String mode) {
        mMode = mode;
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin(mode);
    }

    public static void addProduct(String id, String name, int price) throws JSONException {
        sProducts.put(id, new JSONObject().put("id", id).put("name", name).put("price", price));
    }

    public static void setPaymentAllowed(boolean allowed) {
        sPaymentAllowed = allowed;
    }

    /** A JSON command: {"method": ..., "param": {"appid": ..., "action": ..., "product_id": [...]}}. */
    public Bundle sendCommandRequest(String command, RequestCallback callback) {
        try {
            JSONObject cmd = new JSONObject(command);
            String method = cmd.getString("method");
            JSONObject param = cmd.getJSONObject("param");
            JSONArray found = new JSONArray();
            if ("request_product_info".equals(method)) {
                for (String id : sProducts.keySet()) {
                    found.put(product(id));
                }
            } else if ("request_purchase_history".equals(method)) {
                for (String id : sHeld.keySet()) {
                    found.put(product(id));
                }
            } else if ("change_product_properties".equals(method) && "subtract_points".equals(param.optString("action"))) {
                JSONArray ids = param.getJSONArray("product_id");
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.getString(i);
                    if (!sHeld.containsKey(id)) {
                        return answer(callback, method, CODE_NO_PRODUCT, "Product not held: " + id, new JSONArray());
                    }
                    int left = sHeld.get(id) - 1;
                    if (left > 0) {
                        sHeld.put(id, left);
                    } else {
                        sHeld.remove(id);
                    }
                    found.put(product(id).put("validity", left));
                }
            } else {
                return answer(callback, method, CODE_BAD_REQUEST, "Unknown command.", found);
            }
            return answer(callback, method, CODE_OK, "Success (" + mMode + ")", found);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Parameters as ParamsBuilder joins them: appid, product_id, product_name, tid, bpinfo. */
    public Bundle sendPaymentRequest(String params, RequestCallback callback) {
        try {
            String id = Uri.parse("?" + params).getQueryParameter("product_id");
            if (id == null || !sProducts.containsKey(id)) {
                return answer(callback, "payment", CODE_NO_PRODUCT, "Unknown product.", new JSONArray());
            }
            if (!sPaymentAllowed) {
                return answer(callback, "payment", CODE_NOT_PAID, "The payment was not made.", new JSONArray());
            }
            sHeld.put(id, 1);
            return answer(callback, "payment", CODE_OK, "Success (" + mMode + ")", new JSONArray().put(product(id)));
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject product(String id) throws JSONException {
        JSONObject known = sProducts.get(id);
        Integer validity = sHeld.get(id);
        return new JSONObject(known.toString()).put("validity", validity == null ? 0 : validity);
    }

    private Bundle answer(final RequestCallback callback, String method, String code, String message, JSONArray products)
            throws JSONException {
        final String reqId = String.valueOf(++sLastRequestId);
        JSONObject result = new JSONObject().put("code", code).put("message", message).put("product", products);
        final String content = new JSONObject().put("identifier", reqId).put("method", method).put("result", result).toString();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(new IapResponse(content));
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("req.id", reqId);
        return bundle;
    }
}

/*
 * Stand-in for the T store guide's CommandBuilder (com.skplanet is not served): builds the JSON
 * commands that IapPlugin.sendCommandRequest takes.
 */
package com.skplanet.dev.guide.helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandBuilder {

    public String requestProductInfo(String appId) {
        return build("request_product_info", appId, null, new JSONArray());
    }

    public String requestPurchaseHistory(String appId) {
        return build("request_purchase_history", appId, null, new JSONArray());
    }

    public String changeProductProperties(String appId, String action, String productId) {
        return build("change_product_properties", appId, action, new JSONArray().put(productId));
    }

    private String build(String method, String appId, String action, JSONArray productIds) {
        try {
            JSONObject param = new JSONObject().put("appid", appId).put("product_id", productIds);
            if (action != null) {
                param.put("action", action);
            }
            return new JSONObject().put("method", method).put("param", param).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

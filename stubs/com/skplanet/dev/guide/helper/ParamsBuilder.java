/*
 * Stand-in for the T store guide's ParamsBuilder (com.skplanet is not served): joins the payment
 * parameters into one string, key=value pairs joined by '&', each part URL-encoded.
 */
package com.skplanet.dev.guide.helper;

import android.net.Uri;

public class ParamsBuilder {
    private final StringBuilder mParams = new StringBuilder();

    public ParamsBuilder put(String key, String value) {
        if (mParams.length() > 0) {
            mParams.append('&');
        }
        mParams.append(Uri.encode(key)).append('=').append(Uri.encode(value));
        return this;
    }

    public String build() {
        return mParams.toString();
    }
}

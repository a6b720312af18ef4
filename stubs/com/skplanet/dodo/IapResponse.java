/*
 * Stand-in for the T store in-app purchase plug-in's IapResponse (com.skplanet is not served): the
 * JSON answer to one request.
 */
package com.skplanet.dodo;

public class IapResponse {
    private final String mContent;

    public IapResponse(String content) {
        mContent = content;
    }

    public String getContentToString() {
        return mContent;
    }
}

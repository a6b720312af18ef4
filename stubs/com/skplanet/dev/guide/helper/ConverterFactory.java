/*
 * Stand-in for the T store guide's ConverterFactory (com.skplanet is not served): reads the plug-in's
 * JSON answers into Response, through Gson.
 */
package com.skplanet.dev.guide.helper;

import com.google.gson.Gson;
import com.skplanet.dev.guide.pdu.Response;

public class ConverterFactory {

    public static Converter getConverter() {
        return new Converter();
    }

    public static class Converter {
        private final Gson mGson = new Gson();

        public Response fromJson(String json) {
            return mGson.fromJson(json, Response.class);
        }
    }
}

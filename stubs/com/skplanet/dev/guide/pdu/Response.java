/*
 * Stand-in for the T store guide's Response (com.skplanet is not served): one answer of the plug-in.
 */
package com.skplanet.dev.guide.pdu;

import java.util.List;

public class Response {
    public String identifier;
    public String method;
    public Result result;

    public static class Result {
        public String code;
        public String message;
        public List<Product> product;
    }

    public static class Product {
        public String id;
        public String name;
        public double price;
        public int validity;
    }
}

package com.me.rmm.ads;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RmmApiErrorHandling {

    private static Logger logger = Logger.getLogger("RmmLogger");

    /**
     * "Failed" for no reply or for an error reply (a JSON object with the key "error"), else
     * "Success".
     */
    public static String apiResponseCheck(Long productId, Object response) {
        if (response == null) {
            return "Failed";
        }
        // Only a JSONObject can count as an error reply: an array or a plain-text body gives
        // Success, whatever the HTTP status was.
        if (response instanceof JSONObject && ((JSONObject) response).has("error")) {
            logger.log(Level.SEVERE, "API error from product " + productId + " :: " + response);
            return "Failed";
        }
        return "Success";
    }
}

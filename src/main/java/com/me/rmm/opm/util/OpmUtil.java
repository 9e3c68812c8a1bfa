package com.me.rmm.opm.util;

import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.util.Properties;

import org.json.JSONObject;

public class OpmUtil {

    /**
     * The customer's current fields, named as ADD_CUSTOMER and UPDATE_CUSTOMER take them, or null
     * when the server does not give them.
     */
    public static JSONObject getCustomerInfo(Object customerId, Properties properties) throws Exception {
        Long productId = AdsCommonUtilExtn.getProductId();
        Properties customerProps = new Properties();
        // Copied, so the caller's properties never get selCustomerID added.
        customerProps.putAll(properties);
        customerProps.put("selCustomerID", customerId);
        Object response = new RestAPI().execute(productId, "GET_CUSTOMER_INFO", customerProps, new Properties());
        // A non-error reply that is not a JSON object, such as an array or plain text, also gives
        // null.
        if (RmmApiErrorHandling.apiResponseCheck(productId, response).equals("Success") && response instanceof JSONObject) {
            return (JSONObject) response;
        }
        return null;
    }
}

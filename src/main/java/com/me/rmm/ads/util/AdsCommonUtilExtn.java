package com.me.rmm.ads.util;

import com.adventnet.persistence.Persistence;
import com.me.rmm.util.CommonUtil;

public class AdsCommonUtilExtn {

    private static final Persistence PERSISTENCE = new Persistence();
    /**
     * Read once when the class loads; a missing or non-numeric product.id makes Long.valueOf
     * throw, and the class fails to initialize.
     */
    private static final Long PRODUCT_ID = Long.valueOf(CommonUtil.loadProperties("product-apis.properties").getProperty("product.id"));

    public static Long getProductId() {
        return PRODUCT_ID;
    }

    /**
     * The process's one persistence, shared by every executor and by the monitoring server.
     */
    public static Persistence getPersistence() {
        return PERSISTENCE;
    }
}

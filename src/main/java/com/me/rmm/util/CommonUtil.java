package com.me.rmm.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class CommonUtil {

    /**
     * A mutable map of plain Java values: nested objects as Map, arrays as List, JSON null as
     * null, numbers and booleans as they were parsed.
     */
    public static Map jsonObjectToMap(JSONObject jsonObject) {
        return jsonObject.toMap();
    }

    /**
     * Loads a properties file from the class path.
     */
    public static Properties loadProperties(String resourceName) {
        Properties properties = new Properties();
        try (InputStream in = CommonUtil.class.getClassLoader().getResourceAsStream(resourceName)) {
            // Read as ISO 8859-1, as Properties.load(InputStream) does. A resource missing from
            // the class path gives a null stream, which load rejects with a NullPointerException,
            // not the IOException below.
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}

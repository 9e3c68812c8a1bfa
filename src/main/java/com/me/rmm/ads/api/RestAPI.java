package com.me.rmm.ads.api;

import com.me.rmm.util.CommonUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends one HTTP request to the product's API for each call. The API names, their method and
 * path, and the base URL come from product-apis.properties.
 */
public class RestAPI {

    /**
     * Each API entry reads "METHOD path"; product.url is the base that the path is appended to.
     */
    private static final Properties productApis = CommonUtil.loadProperties("product-apis.properties");
    private Object responseObject;

    /**
     * Each property is sent as name=value, joined by "&", values as given: callers URL-encode
     * what needs it. GET sends them in the query string, POST as a form body. The reply is
     * parsed to a JSONObject or JSONArray when it is one, else kept as a String.
     */
    public Object execute(Long productId, String apiName, Properties properties, Properties headers) throws Exception {
        String api = productApis.getProperty(apiName);
        if (api == null) {
            throw new Exception("Unknown API " + apiName + " for product " + productId);
        }
        // Split on single spaces, method first and path second; an entry with no space makes
        // methodPath[1] throw.
        String[] methodPath = api.split(" ");
        String method = methodPath[0];
        StringJoiner params = new StringJoiner("&");
        // Pairs follow the iteration order of the Properties table, not the order the caller put
        // them in.
        properties.forEach((name, value) -> params.add(name + "=" + value));
        String url = productApis.getProperty("product.url") + methodPath[1];
        if (method.equals("GET")) {
            // A GET without properties still ends in a bare "?".
            url += "?" + params;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        headers.forEach((name, value) -> connection.setRequestProperty(name.toString(), value.toString()));
        // Every method but GET sends the parameters as a form body.
        if (!method.equals("GET")) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Status 400 and up reads the error stream, so an error reply is parsed and returned like
        // any other, not thrown.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            // Kept in the field as well, so getResponseObject gives the last reply; one instance
            // holds one reply at a time.
            responseObject = body.startsWith("{") ? new JSONObject(body) : body.startsWith("[") ? new JSONArray(body) : body;
        }
        return responseObject;
    }

    /**
     * Sends no extra headers; the reply is only reachable through getResponseObject.
     */
    public void execute(Long productId, String apiName, Properties properties) throws Exception {
        execute(productId, apiName, properties, new Properties());
    }

    public Object getResponseObject() {
        return responseObject;
    }
}

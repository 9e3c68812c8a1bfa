/*
 * Stand-in for the monitoring server, so that OpMExecutorImpl can run here: an HTTP server that
 * answers the API named in product-apis.properties. Customers and users live in the local tables
 * through the shared persistence, as the real server shares its database with this code; offices,
 * password policy and help-desk settings it keeps itself. The help-desk accounts come from
 * stubs/sdp-accounts.json. It prints every call and its reply.
 */
package standin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.util.CommonUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitoringServer {

    /** Customer columns of CustomerInfo and the API fields they are sent as. */
    private static final String[][] CUSTOMER_FIELDS = {{"CUSTOMERNAME", "CustomerName"}, {"ORGANISATION", "Organisation"},
            {"CONTACTEMAIL", "ContactEmail"}, {"CONTACTPERSON", "ContactPerson"}, {"REPORTHEADER", "reportHeader"}};
    private static final String[] SDP_FIELDS = {"host", "port", "protocol", "TechnicianKey", "ticketType", "AutoSync", "futureSync"};
    private static long nextId = 1;

    public record Call(String api, Map<String, String> params) {}

    public final List<Call> calls = new ArrayList<>();
    private final Properties productApis = CommonUtil.loadProperties("product-apis.properties");
    private final Map<String, String> apiByPath = new HashMap<>();
    private final Persistence persistence = AdsCommonUtilExtn.getPersistence();
    private final Map<String, Map<String, Object>> offices = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final JSONObject passwordPolicy = new JSONObject("{minLength: 8, preventReuseFor: 3, loginName_indepndt: true,"
            + " loginRestriction: true, showForgotPassword: true, badAttempt: 5, lockPeriod: 30}");
    private JSONObject sdpSettings;
    private HttpServer server;

    public void start() throws IOException {
        for (String name : productApis.stringPropertyNames()) {
            String[] api = productApis.getProperty(name).split(" ");
            if (api.length == 2) {
                apiByPath.put(api[1], name);
            }
        }
        if (persistence.get("AaaRole", null).isEmpty()) {
            add(row("AaaRole", "ROLE_ID", nextId++, "NAME", "Administrator"), row("AaaRole", "ROLE_ID", nextId++, "NAME", "Operator"));
        }
        int port = URI.create(productApis.getProperty("product.url")).getPort();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String api = apiByPath.get(exchange.getRequestURI().getPath());
        String query = exchange.getRequestMethod().equals("GET") ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String param : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            String[] nameValue = param.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        calls.add(new Call(api, params));
        Object reply;
        try {
            reply = reply(String.valueOf(api), params);
        } catch (Exception e) {
            reply = error(e.toString());
        }
        System.out.println("[monitoring server] " + api + " " + params + " -> " + reply);
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object reply(String api, Map<String, String> params) throws Exception {
        JSONObject ok = new JSONObject().put("result", "success");
        switch (api) {
            case "ADD_CUSTOMER": {
                String name = params.getOrDefault("CustomerName", "");
                if (name.isEmpty() || !customerNamed(name).isEmpty()) {
                    return error("Customer name is empty or taken: " + name);
                }
                Row row = row("CustomerInfo", "CUSTOMERID", nextId++);
                for (String[] field : CUSTOMER_FIELDS) {
                    row.set(field[0], params.getOrDefault(field[1], ""));
                }
                add(row);
                return new JSONObject().put("CustomerID", row.get("CUSTOMERID"));
            }
            case "UPDATE_CUSTOMER": {
                DataObject customer = customerOf(params);
                Row row = customer.getFirstRow("CustomerInfo");
                for (String[] field : CUSTOMER_FIELDS) {
                    if (params.containsKey(field[1])) {
                        row.set(field[0], params.get(field[1]));
                    }
                }
                customer.updateRow(row);
                persistence.update(customer);
                return ok;
            }
            case "DELETE_CUSTOMER":
                persistence.delete(new Criteria(new Column("CustomerInfo", "CUSTOMERID"),
                        customerOf(params).getFirstRow("CustomerInfo").get("CUSTOMERID"), QueryConstants.EQUAL));
                return ok;
            case "GET_CUSTOMER_INFO": {
                Row row = customerOf(params).getFirstRow("CustomerInfo");
                JSONObject info = new JSONObject();
                for (String[] field : CUSTOMER_FIELDS) {
                    info.put(field[1], row.get(field[0]));
                }
                return info;
            }
            case "LIST_CUSTOMERS": {
                JSONArray customers = new JSONArray();
                persistence.get("CustomerInfo", null).getRows("CustomerInfo").forEachRemaining(row -> customers.put(
                        new JSONObject().put("CustomerID", row.get("CUSTOMERID")).put("CustomerName", row.get("CUSTOMERNAME"))));
                return customers;
            }
            case "GET_REMOTE_OFFICE": {
                Map<String, Object> office = offices.get(params.get("probeName"));
                return office == null ? error("No remote office " + params.get("probeName")) : new JSONObject(office);
            }
            case "ADD_REMOTE_OFFICE": {
                String name = params.getOrDefault("probeName", "");
                if (name.isEmpty() || offices.containsKey(name)) {
                    return error("Remote office name is empty or taken: " + name);
                }
                Map<String, Object> office = new HashMap<>(params);
                office.put("probeId", nextId++);
                office.put("customerId", params.get("CustomerID"));
                offices.put(name, office);
                return new JSONObject().put("probeId", office.get("probeId"));
            }
            case "UPDATE_REMOTE_OFFICE": {
                Map<String, Object> office = offices.remove(params.get("displayName"));
                if (office == null) {
                    return error("No remote office " + params.get("displayName"));
                }
                office.putAll(params);
                offices.put((String) office.get("probeName"), office);
                return ok;
            }
            case "DELETE_REMOTE_OFFICE":
                return offices.remove(params.get("probeName")) == null ? error("No remote office " + params.get("probeName")) : ok;
            case "ADD_USER": {
                String name = params.get("userName");
                Criteria role = new Criteria(new Column("AaaRole", "ROLE_ID"), Long.valueOf(params.get("privilege")), QueryConstants.EQUAL);
                if (users.containsKey(name) || persistence.get("AaaRole", role).isEmpty()) {
                    return error("User name taken or no such role: " + name);
                }
                Map<String, Object> user = new HashMap<>(params);
                for (String id : new String[]{"USER_ID", "LOGIN_ID", "ACCOUNT_ID", "PASSWORD_ID"}) {
                    user.put(id, nextId++);
                }
                add(row("AaaUser", "USER_ID", user.get("USER_ID"), "FIRST_NAME", name),
                        row("AaaLogin", "LOGIN_ID", user.get("LOGIN_ID"), "USER_ID", user.get("USER_ID"), "NAME", name),
                        row("AaaAccount", "ACCOUNT_ID", user.get("ACCOUNT_ID"), "LOGIN_ID", user.get("LOGIN_ID")),
                        row("AaaAccPassword", "ACCOUNT_ID", user.get("ACCOUNT_ID"), "PASSWORD_ID", user.get("PASSWORD_ID")),
                        row("AaaPassword", "PASSWORD_ID", user.get("PASSWORD_ID"), "PASSWORD", params.get("password"),
                                "SALT", "", "CREATEDTIME", System.currentTimeMillis()));
                users.put(name, user);
                return new JSONObject().put("userId", user.get("USER_ID"));
            }
            case "UPDATE_USER": {
                Map<String, Object> user = users.get(params.get("userName"));
                if (user == null) {
                    return error("No user " + params.get("userName"));
                }
                user.putAll(params);
                return ok;
            }
            case "DELETE_USER": {
                Map<String, Object> user = users.values().stream()
                        .filter(candidate -> candidate.get("USER_ID").toString().equals(params.get("userId"))).findFirst().orElse(null);
                if (user == null) {
                    return error("No user with id " + params.get("userId"));
                }
                users.remove(user.get("userName"));
                String[][] tableIds = {{"AaaUser", "USER_ID"}, {"AaaLogin", "LOGIN_ID"}, {"AaaAccount", "ACCOUNT_ID"},
                        {"AaaAccPassword", "ACCOUNT_ID"}, {"AaaPassword", "PASSWORD_ID"}};
                for (String[] tableId : tableIds) {
                    persistence.delete(new Criteria(new Column(tableId[0], tableId[1]), user.get(tableId[1]), QueryConstants.EQUAL));
                }
                return ok;
            }
            case "GET_USERS": {
                JSONArray userList = new JSONArray();
                users.values().forEach(user -> userList.put(new JSONObject().put("uID", user.get("USER_ID")).put("uName", user.get("userName"))));
                return userList;
            }
            case "GET_PWD_POLICY":
                return passwordPolicy;
            case "SAVE_PWD_POLICY":
                for (String key : passwordPolicy.keySet()) {
                    if (params.containsKey(key)) {
                        passwordPolicy.put(key, JSONObject.stringToValue(params.get(key)));
                    }
                }
                return ok;
            case "SAVE_NAT_SETTINGS":
                return params.getOrDefault("natname", "").isEmpty() ? error("NAT address is empty") : ok;
            case "UPDATE_PERSONALIZE":
            case "UPDATE_LANGUAGE":
                return ok;
            case "VALIDATE_SDP_MSP":
                if (params.getOrDefault("host", "").isEmpty() || params.getOrDefault("TechnicianKey", "").isEmpty()) {
                    return error("Help desk host and technician key are needed");
                }
                return new JSONObject().put("SDPAccountsData", sdpAccounts()).put("OPMCustomerData", opmCustomers());
            case "SAVE_SDP_SETTINGS": {
                JSONObject saved = new JSONObject();
                for (String field : SDP_FIELDS) {
                    saved.put(field, params.get(field));
                }
                if (sdpSettings != null && params.getOrDefault("TechnicianKey", "").matches("\\*+")) {
                    saved.put("TechnicianKey", sdpSettings.get("TechnicianKey"));
                }
                saved.put("customerAccountMapping", new JSONArray(params.get("customerAccountMapping")));
                sdpSettings = saved;
                return ok;
            }
            case "GET_SDP_SETTINGS":
                if (sdpSettings == null) {
                    return error("Help desk settings are not saved");
                }
                return new JSONObject().put("host", sdpSettings.get("host")).put("port", sdpSettings.get("port"))
                        .put("protocol", sdpSettings.get("protocol")).put("SDPMSPAccountData", sdpAccounts()).put("OPMCustomerData", opmCustomers());
            case "RESET_SDP_SETTINGS":
                sdpSettings = null;
                return ok;
            default:
                return error("Unknown API path");
        }
    }

    private DataObject customerNamed(String name) {
        return persistence.get("CustomerInfo", new Criteria(new Column("CustomerInfo", "CUSTOMERNAME"), name, QueryConstants.EQUAL));
    }

    private DataObject customerOf(Map<String, String> params) {
        return persistence.get("CustomerInfo", new Criteria(new Column("CustomerInfo", "CUSTOMERID"),
                Long.valueOf(params.get("selCustomerID")), QueryConstants.EQUAL));
    }

    private JSONArray sdpAccounts() throws IOException {
        return new JSONArray(Files.readString(Path.of("stubs", "sdp-accounts.json")));
    }

    private JSONArray opmCustomers() {
        JSONArray customers = new JSONArray();
        persistence.get("CustomerInfo", null).getRows("CustomerInfo").forEachRemaining(row -> {
            JSONArray probes = new JSONArray();
            for (Map<String, Object> office : offices.values()) {
                if (String.valueOf(row.get("CUSTOMERID")).equals(office.get("customerId"))) {
                    probes.put(new JSONObject().put("probeId", office.get("probeId")).put("probeName", office.get("probeName")));
                }
            }
            customers.put(new JSONObject().put("customerId", row.get("CUSTOMERID")).put("customerName", row.get("CUSTOMERNAME")).put("probes", probes));
        });
        return customers;
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("error", new JSONObject().put("message", message));
    }

    private static Row row(String tableName, Object... columnValues) {
        Row row = new Row(tableName);
        for (int i = 0; i < columnValues.length; i += 2) {
            row.set((String) columnValues[i], columnValues[i + 1]);
        }
        return row;
    }

    private void add(Row... rows) {
        DataObject dataObject = new DataObject();
        for (Row row : rows) {
            dataObject.addRow(row);
        }
        persistence.add(dataObject);
    }
}

/*
 * Replays one synced row at a time against the monitoring product's REST API, or against local
 * persistence tables for a few modules. execute reads MODULE_NAME and OPERATION and picks a branch
 * by module. Most branches look up local rows such as CustomerInfo, AaaRole or AaaUser, fill a
 * Properties request, call RestAPI.execute with a named action, and turn the reply into "Success"
 * or "Failed" with RmmApiErrorHandling.apiResponseCheck. The helper methods share the properties
 * and response fields with execute: they read keys that execute set, and they overwrite response,
 * which later steps read back. Modules with no branch of their own are passed to the parent
 * executor.
 */
package com.me.rmm.opm.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.dbsync.RmmExecutorImpl;
import com.me.rmm.opm.util.OpmUtil;
import com.me.rmm.util.CommonUtil;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-row request state in instance fields, so one instance must handle one row at a time,
 * in order.
 */
public class OpMExecutorImpl extends RmmExecutorImpl {

    private static Logger logger = Logger.getLogger("RmmLogger");
    /**
     * One client is used for every call; the language update reads its reply back through
     * getResponseObject instead of from the return value.
     */
    private RestAPI restAPI= new RestAPI();
    /**
     * Holds the reply of the most recent API call, whichever method made it; saveSDPSettings
     * relies on this to read the reply of the call made just before it.
     */
    private Object response;
    /**
     * Read once when the object is built; passed to every API call and to every apiResponseCheck.
     */
    private Long productId = AdsCommonUtilExtn.getProductId();
    Properties properties;

    /**
     * The result starts as "Success", so a branch that never assigns it reports success, for
     * example an RMMBuildHistory row with any other PARAM_NAME. Any exception inside the try
     * becomes "Failed", and every "Failed" result is logged again at the end.
     */
    public String execute(JSONObject jsonRow){
        String result = "Success";
        // These two reads sit outside the try, so a row without MODULE_NAME or OPERATION throws to
        // the caller instead of returning "Failed".
        String moduleName = jsonRow.getString("MODULE_NAME");
        int operation = jsonRow.getInt("OPERATION");
        try {
            // Looked up from the inherited module-to-table map; only the CustomerManagement branch
            // uses it.
            String tableName = (String) moduleTableMap.get(moduleName);
            JSONObject rowDetails = getRowDetails(jsonRow);
            JSONObject oldRowDetails = getOldRowDetails(jsonRow);
            if(moduleName != null && !moduleName.equalsIgnoreCase("ADSProductAPIS")){
                logger.log(Level.INFO, "OPM executor executing for module - " + moduleName + " for an operation - " + operation);
            }
            // The properties field is rebuilt for every row, and helper methods read and extend
            // it. The response field is cleared for every row, holds the row's last API reply and
            // is read again by later steps. Both are instance state, so each row must finish
            // before the next one starts on the same object.
            properties = new Properties();
            response = null;
            // Copies the acting user into the request so that later calls carry it; the domain key
            // must also be present, or get throws and the row fails.
            if(rowDetails.has("EVENT_USER")) {
                properties.put("EVENT_USER", rowDetails.get("EVENT_USER"));
                properties.put("EVENT_USER_DOMAIN", rowDetails.get("EVENT_USER_DOMAIN"));
            }
            if(moduleName.equalsIgnoreCase("CustomerManagement")) {
                // The old name is preferred so that a renamed customer is still found by the name
                // stored locally: old "Acme" with new "Acme Ltd" looks up "Acme". Rows with no old
                // name, such as adds, fall back to the new name.
                String customerName = oldRowDetails.optString("CUSTOMER_NAME").equals("") ? rowDetails.optString("CUSTOMER_NAME") : oldRowDetails.optString("CUSTOMER_NAME");
                // Operation 3 deletes the customer, and the local CustomerInfo row supplies its ID
                // under both property keys.
                if(operation == 3) {
                    Criteria customerCrit = new Criteria(new Column("CustomerInfo", "CUSTOMERNAME"), customerName, QueryConstants.EQUAL);
                    DataObject dataObject = AdsCommonUtilExtn.getPersistence().get(tableName, customerCrit);
                    Object customerId = dataObject.getFirstRow(tableName).get("CUSTOMERID");
                    properties.put("selCustomerID",customerId);
                    properties.put("CustomerID",customerId);
                    response = restAPI.execute(productId, "DELETE_CUSTOMER", properties, new Properties());
                } else {
                    Criteria criteria = new Criteria(new Column("CustomerInfo", "CUSTOMERNAME"), customerName, QueryConstants.EQUAL);
                    DataObject dataObject = AdsCommonUtilExtn.getPersistence().get(tableName, criteria);
                    // With no local customer the row is sent as an add; selCustomerID is forced to
                    // -1 after the props are built, which overrides any CUSTOMER_ID copied from
                    // the row.
                    if(dataObject.isEmpty()) {
                        constructAddUpdateCustomerProps(operation, rowDetails, properties);
                        properties.put("selCustomerID","-1");
                        response = restAPI.execute(productId, "ADD_CUSTOMER", properties, new Properties());
                    } else {
                        Object customerId = dataObject.getFirstRow(tableName).get("CUSTOMERID");
                        JSONObject customerInfo = OpmUtil.getCustomerInfo(customerId, properties);
                        // When the current info cannot be fetched, no update is sent. The response
                        // stays null, and the row reports "Failed".
                        if(customerInfo != null) {
                            properties.put("selCustomerID",customerId);
                            // The fetched current values go in first and the row's values are
                            // copied after them, so changed fields from the row win and unchanged
                            // ones keep their current values.
                            properties.putAll(CommonUtil.jsonObjectToMap(customerInfo));
                            constructAddUpdateCustomerProps(operation, rowDetails, properties);
                            response = restAPI.execute(productId, "UPDATE_CUSTOMER", properties, new Properties());
                        }
                    }
                }
                result = RmmApiErrorHandling.apiResponseCheck(productId,response);
            } else if(moduleName.equalsIgnoreCase("CustomerAddress")) {
                // This branch only updates: a customer missing locally, or whose current info
                // cannot be fetched, makes no call and leaves response null.
                String customerName = rowDetails.optString("CUSTOMER_NAME");
                Criteria criCustomerName = new Criteria(new Column("CustomerInfo", "CUSTOMERNAME"), customerName, QueryConstants.EQUAL);
                DataObject dataObject = AdsCommonUtilExtn.getPersistence().get("CustomerInfo", criCustomerName);
                if(!dataObject.isEmpty()) {
                    Object customerId = dataObject.getFirstRow("CustomerInfo").get("CUSTOMERID");
                    JSONObject customerInfo = OpmUtil.getCustomerInfo(customerId, properties);
                    if(customerInfo != null) {
                        properties.put("selCustomerID",customerId);
                        properties.putAll(CommonUtil.jsonObjectToMap(customerInfo));
                        constructAddUpdateCustomerProps(operation, rowDetails, properties);
                        response = restAPI.execute(productId, "UPDATE_CUSTOMER", properties, new Properties());
                    }
                }
                result = RmmApiErrorHandling.apiResponseCheck(productId,response);
            } else if(moduleName.equalsIgnoreCase("RemoteOffice") && ((operation == 1) || (operation == 2))) {
                Object customerId = null, contactPerson = null, contactEmail = null, branchOfficeName = null;
                String customerName = rowDetails.optString("CUSTOMER_NAME");
                Criteria custNameCriteria = new Criteria(new Column("CustomerInfo", "CUSTOMERNAME"), customerName, QueryConstants.EQUAL);
                DataObject customerDO = AdsCommonUtilExtn.getPersistence().get("CustomerInfo", custNameCriteria);
                if (!customerDO.isEmpty()) {
                    // The contact person and email come from the local customer so that an update
                    // can resend them with the office.
                    customerId = customerDO.getRow("CustomerInfo").get("CUSTOMERID");
                    contactPerson = customerDO.getRow("CustomerInfo").get("CONTACTPERSON");
                    contactEmail = customerDO.getRow("CustomerInfo").get("CONTACTEMAIL");
                }
                // As for customers, the old office name is preferred so that a renamed office is
                // found by its previous name.
                branchOfficeName = oldRowDetails.optString("REMOTE_OFFICE_NAME").equals("") ? rowDetails.optString("REMOTE_OFFICE_NAME") : oldRowDetails.optString("REMOTE_OFFICE_NAME");
                // -1 stands in for a customer that is not found locally; Properties rejects null
                // values, so a null ID could not be put.
                customerId = customerId != null ? customerId : -1;
                // A separate copy carries the URL-encoded name for the lookup, so the encoded
                // probeName does not reach the add or update request, where
                // constructAddUpdateROProps puts the raw name.
                Properties probeProps = new Properties();
                probeProps.putAll(properties);
                properties.put("selCustomerID", customerId);
                probeProps.put("selCustomerID", customerId);
                // The one-argument URLEncoder.encode uses the platform default charset.
                probeProps.put("probeName", URLEncoder.encode(String.valueOf(branchOfficeName)));
                response = restAPI.execute(productId, "GET_REMOTE_OFFICE", probeProps, new Properties());
                // The office counts as existing only when the lookup passes the response check and
                // the reply is a JSONObject; a failed lookup or any other reply type gives null
                // and leads to the add path.
                Map roDetails = (RmmApiErrorHandling.apiResponseCheck(productId,response).equals("Success") && (response instanceof JSONObject))? CommonUtil.jsonObjectToMap((JSONObject) response) : null;
                if(roDetails != null && !roDetails.isEmpty()) {
                    // These null checks are needed because Properties throws on null values; a
                    // customer missing locally leaves both contact values null.
                    if (contactPerson != null) {
                        properties.put("contactPerson", contactPerson);
                    }
                    // displayName gets the old name, while constructAddUpdateROProps below sets
                    // probeName to the row's current name.
                    properties.put("displayName",branchOfficeName);
                    if (contactEmail != null) {
                        properties.put("contactEmail", contactEmail);
                    }
                    constructAddUpdateROProps(rowDetails, properties);
                    response = restAPI.execute(productId, "UPDATE_REMOTE_OFFICE", properties, new Properties());
                }
                else {
                    constructAddUpdateROProps(rowDetails, properties);
                    // CustomerID is sent only on an add; updates identify the customer through
                    // selCustomerID alone.
                    properties.put("CustomerID", customerId);
                    response = restAPI.execute(productId, "ADD_REMOTE_OFFICE", properties, new Properties());
                }
                result = RmmApiErrorHandling.apiResponseCheck(productId,response);
            }
            else if(moduleName.equals("RemoteOfficeDelete") && (operation == 3)) {
                String customerName = rowDetails.optString("CUSTOMER_NAME");
                Criteria custNameCriteria = new Criteria(new Column("CustomerInfo", "CUSTOMERNAME"), customerName, QueryConstants.EQUAL);
                DataObject customerDO = AdsCommonUtilExtn.getPersistence().get("CustomerInfo", custNameCriteria);
                // If the customer is not found, selCustomerID is simply left out of the delete
                // request.
                if (customerDO != null && !customerDO.isEmpty()) {
                    properties.put("selCustomerID", customerDO.getFirstRow("CustomerInfo").get("CUSTOMERID"));
                }
                // get throws if the row has no REMOTE_OFFICE_NAME, which the outer catch turns
                // into "Failed".
                properties.put("probeName",rowDetails.get("REMOTE_OFFICE_NAME"));
                properties.put("serverMode","PRIMARY");
                response = restAPI.execute(productId,"DELETE_REMOTE_OFFICE",properties, new Properties());
                result = RmmApiErrorHandling.apiResponseCheck(productId,response);
            } else if(Arrays.asList("AaaPasswordRule", "AaaPasswordProfile", "AaaAccAdminProfile").contains(moduleName)) {
                result = syncPasswordPolicyData(getRowDetails(jsonRow));
            } else if (moduleName.equals("UserManagement") || moduleName.equals("DeleteUser") || moduleName.equals("UserEmail")) {
                // userManagement branches on the operation code to choose add, update or delete.
                result = userManagement(rowDetails, operation);
            } else if (moduleName.equals("PasswordManagement")) {
                result = updatePassword(rowDetails);
            } else if (moduleName.equals("NatSettings")) {
                String natAddress = rowDetails.optString("NAT_ADDRESS");
                String monitoringPort = rowDetails.optString("MONITORING_PORT");
                // Fixed values: customer -1 and protocol https, with only the address and port
                // taken from the row.
                properties.put("selCustomerID", "-1");
                properties.put("natname", natAddress);
                properties.put("natport", monitoringPort);
                properties.put("natprotocol", "https");
                response = restAPI.execute(productId, "SAVE_NAT_SETTINGS", properties, new Properties());
                result = RmmApiErrorHandling.apiResponseCheck(productId,response);
            } else if (moduleName.equals("RMMBuildHistory")) {
                // Only the firmware build number parameter is handled; rows for any other
                // parameter do nothing and report "Success".
                if (rowDetails.optString("PARAM_NAME").equalsIgnoreCase("DC_RMM_FW_BUILDNUMBER")) {
                    Criteria criteria = new Criteria(new Column("RMMPARAMS", "PARAM_NAME"),"DC_RMM_FW_BUILDNUMBER",QueryConstants.EQUAL);
                    DataObject dataObject = AdsCommonUtilExtn.getPersistence().get("RMMPARAMS", criteria);
                    // An existing local row is updated in place with the row's value and time;
                    // when none exists, the parent executor handles the row.
                    if(!dataObject.isEmpty()) {
                        Row row = dataObject.getFirstRow("RMMPARAMS");
                        row.set("PARAM_VALUE", rowDetails.optString("PARAM_VALUE"));
                        row.set("MODIFIED_TIME", rowDetails.optString("MODIFIED_TIME"));
                        dataObject.updateRow(row);
                        AdsCommonUtilExtn.getPersistence().update(dataObject);
                    } else {
                        result = super.execute(jsonRow);
                    }
                }
            } else if (moduleName.equals("UserPersonalization") || moduleName.equals("LanguageSettings")) {
                String langSelected = rowDetails.optString("LANGUAGE_SELECTED");
                properties.put("selCustomerID", "-1");
                properties.put("languageSelected", langSelected);
                if (moduleName.equals("UserPersonalization")) {
                    // optInt yields 0 when the row has no SESSION_TIMEOUT.
                    Integer sessionTimeout = rowDetails.optInt("SESSION_TIMEOUT");
                    properties.put("sessiontimeout", sessionTimeout);
                    response = restAPI.execute(productId, "UPDATE_PERSONALIZE", properties, new Properties());
                } else {
                    // The user is matched by AaaUser FIRST_NAME against USER_NAME. When none
                    // matches, userId stays null, and since Properties rejects null values the
                    // later userId put throws and the row ends as "Failed".
                    Long userId = null;
                    String userName = rowDetails.optString("USER_NAME");
                    Criteria userNameCriteria = new Criteria(new Column("AaaUser", "FIRST_NAME"), userName, QueryConstants.EQUAL);
                    DataObject userDO = AdsCommonUtilExtn.getPersistence().get("AaaUser", userNameCriteria);
                    if (!userDO.isEmpty()) {
                        userId = (Long) userDO.getRow("AaaUser").get("USER_ID");
                    }
                    // The event user keys are dropped so that they are not sent with the language
                    // update.
                    if (properties.containsKey("EVENT_USER")) {
                        properties.remove("EVENT_USER");
                    }

                    if (properties.containsKey("EVENT_USER_DOMAIN")) {
                        properties.remove("EVENT_USER_DOMAIN");
                    }
                    properties.put("userId", userId);
                    properties.put("action","update");
                    // Operation 1 sends action "add"; every other operation sends "update".
                    if(operation == 1){
                        properties.put("action", "add");
                    }
                    // This overload's return value is not used; the reply is fetched from the
                    // client right after.
                    restAPI.execute(productId, "UPDATE_LANGUAGE",properties);
                    response = restAPI.getResponseObject();
                }
                result = RmmApiErrorHandling.apiResponseCheck(productId,response);
            } else if (moduleName.equalsIgnoreCase("SDPIntegration")) {
                // Each get throws if its column is missing, and the outer catch then returns
                // "Failed".
                properties.put("host",rowDetails.get("SERVER"));
                properties.put("port",rowDetails.get("PORT"));
                properties.put("protocol",rowDetails.get("PROTOCOL"));
                properties.put("TechnicianKey",rowDetails.get("AUTH_KEY"));
                properties.put("consentStatus", "true");
                properties.put("selCustomerID","-1");
                properties.put("regionID","-1");
                response = restAPI.execute(productId, "VALIDATE_SDP_MSP",properties,new Properties());
                // Validation failure is detected by the word "error" anywhere in the reply text
                // rather than by apiResponseCheck; a null reply throws here and ends as "Failed".
                if (response.toString().contains("error")) {
                    logger.log(Level.SEVERE, "Error validating SDP_MSP integration config: "+response);
                    result = "Failed";
                }
                else {
                    // saveSDPSettings builds its customer mapping from the response field, which
                    // at this point holds the validation reply; no other call may come in between.
                    result = saveSDPSettings(rowDetails);
                }
            } else if (moduleName.equalsIgnoreCase("RMMSettings")) {
                result = executeRmmSettings(rowDetails);
            } else if (moduleName.equalsIgnoreCase("ResetSDPIntegration")) {
                // The reset leaves its reply in response, which is the one checked on the next
                // line.
                resetSDPSettings();
                result = RmmApiErrorHandling.apiResponseCheck(productId,response);
            } else {
                // Any other module, and any listed module whose operation code is excluded by its
                // branch condition, is handled by the parent executor.
                result = super.execute(jsonRow);
            }
        } catch (Exception e) {
            // The response logged here is the row's last reply, or null when the row made no call.
            logger.log(Level.SEVERE, "Error in OPM executor for module - " + moduleName + " :: Operation - " + operation + " :: Response :: " + response, e);
            result = "Failed";
        }
        // "Failed" is compared ignoring case; the second log uses {0}-style placeholders filled
        // from the array.
        if (result.equalsIgnoreCase("Failed")){
            logger.log(Level.SEVERE, "Sync event failed in monitoring for module - {0} :: Operation - {1} :: Response :: {2}", new Object[]{moduleName, operation, response});
        }
        return result;
    }

    /**
     * For any operation other than 3, the full user request is built from the row before dispatch.
     * Operation 1 adds, 2 updates, and any other value deletes. JSONException returns "Failed"
     * here; other exceptions go up to execute, which also returns "Failed".
     */
    private  String userManagement(JSONObject rowDetails, int operation) throws Exception {
        try {
            String name = rowDetails.optString("NAME");
            if (operation != 3) {
                properties.put("userName", name);
                // CUSTOMERS holds comma-separated customer names, which getCustomers turns into
                // IDs, or passes "-1" through unchanged.
                String customers = getCustomers(rowDetails.get("CUSTOMERS").toString(), properties);
                String privilege = (String) rowDetails.get("UM_ROLE_NAME");
                Criteria criteria = new Criteria(new Column("AaaRole", "NAME"), privilege, QueryConstants.EQUAL);
                DataObject dataObject = AdsCommonUtilExtn.getPersistence().get("AaaRole", criteria);
                // The role name from the row is turned into the local AaaRole ROLE_ID, and that ID
                // is sent as the privilege.
                Object roleID = dataObject.getFirstRow("AaaRole").get("ROLE_ID");
                properties.put("privilege", roleID);
                // The email is URL-encoded with the platform default charset before it is sent.
                properties.put("emailId", URLEncoder.encode(String.valueOf(rowDetails.get("EMAILID"))));
                properties.put("landLine", rowDetails.get("LANDLINE"));
                // The keys from here down are fixed values for every add or update; only name,
                // customers, privilege, email and landline come from the row.
                properties.put("mobileNo", "");
                properties.put("sipenabled", "true");
                properties.put("tZone", "Asia/Calcutta");
                properties.put("authentication", "local");
                properties.put("fwaresources", "");
                properties.put("DevGroupId", "");
                properties.put("IPGroupId", "");
                properties.put("InterfaceGroupId", "");
                properties.put("accessPointGroupId", "");
                // A null from getCustomers makes this put throw, because Properties rejects null
                // values.
                properties.put("customerList", customers);
                properties.put("SSIDGroupId", "");
                properties.put("ncmallDevices", "");
                properties.put("profileImg", "undefined");
                properties.put("selCustomerID", "-1");
            }
            if (operation == 1) {
                // Initial password for the new user, built from secure random bytes
                byte[] randomBytes = new byte[24];
                new SecureRandom().nextBytes(randomBytes);
                String randomPassword = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
                // The fixed suffix makes sure the password has at least one uppercase letter,
                // lowercase letter, digit and symbol whatever the random part holds; 24 bytes give
                // 32 Base64 characters, so the password is 36 characters long.
                properties.put("password", randomPassword + "Aa@1");
                response = restAPI.execute(productId, "ADD_USER", properties, new Properties());
            } else if (operation == 2) {
                response = restAPI.execute(productId, "UPDATE_USER", properties, new Properties());
            } else {
                // A delete finds the remote user ID by name through GET_USERS; a null result makes
                // getLong throw a NullPointerException, which execute turns into "Failed".
                JSONObject userDetail = getUserDetail(name);
                Long userID = userDetail.getLong("uID");
                // The delete request carries only userId and any event user keys, because the
                // common block above is skipped for operation 3.
                properties.put("userId", userID);
                response = restAPI.execute(productId, "DELETE_USER", properties, new Properties());
            }
            return RmmApiErrorHandling.apiResponseCheck(productId,response);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Exception occurred in OPM Executor while constructing user data", e);
            return "Failed";
        }
    }


    /**
     * Resolves an AaaLogin NAME to its LOGIN_ID; a name must match exactly and the first row is
     * used.
     */
    private static Long getLoginIdFromName(String name) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"),name,QueryConstants.EQUAL);
        return (Long) AdsCommonUtilExtn.getPersistence().get("AaaLogin", criteria).getFirstRow("AaaLogin").get("LOGIN_ID");
    }

    /**
     * Copies the stored hash, salt and creation time from the synced row into the local password
     * row. No hashing is done here. Any error is logged and gives "Failed".
     */
    public static String updatePassword(JSONObject rowDetails) {
        try {
            // The login ID found by name is the only filter for the join below.
            long loginId = getLoginIdFromName(rowDetails.getString("NAME"));

            // Walks AaaLogin to AaaAccount to AaaAccPassword to AaaPassword and selects only the
            // AaaPassword columns, so the returned DataObject holds the password row that is then
            // edited.
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
            Join loginIdJoin = new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"},2);
            Join accountIdJoin = new Join("AaaAccount", "AaaAccPassword", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"},2);
            Join passwordIdJoin = new Join("AaaAccPassword", "AaaPassword", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"},2);

            Criteria loginIdCriteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);

            sq.addJoin(loginIdJoin);
            sq.addJoin(accountIdJoin);
            sq.addJoin(passwordIdJoin);
            sq.setCriteria(loginIdCriteria);
            sq.addSelectColumn(Column.getColumn("AaaPassword", "*"));

            DataObject passwordDO = AdsCommonUtilExtn.getPersistence().get(sq);
            Row passRow = passwordDO.getRow("AaaPassword");
            passRow.set("PASSWORD", rowDetails.getString("PASSWORD"));
            passRow.set("SALT", rowDetails.getString("SALT"));
            // CREATEDTIME arrives as text and must parse as a long; a non-numeric value throws and
            // gives "Failed".
            passRow.set("CREATEDTIME", Long.valueOf(rowDetails.getString("CREATEDTIME")));

            passwordDO.updateRow(passRow);
            AdsCommonUtilExtn.getPersistence().update(passwordDO);
            return "Success";
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in PasswordManagement",e);
            return "Failed";
        }
    }

    /**
     * The request is a copy of the shared properties, so it carries the event user keys, but the
     * reply still replaces the shared response field. The reply is cast to JSONArray, and a cast
     * failure is not caught here. The first user whose uName equals the name exactly is returned,
     * or null when none matches.
     */
    private JSONObject getUserDetail(String name) throws Exception {
        Properties userProperties = new Properties();
        userProperties.putAll(properties);
        response = restAPI.execute(productId, "GET_USERS", userProperties, new Properties());
        try {
            JSONArray users = (JSONArray) response;
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (user.get("uName").equals(name)) {
                    return user;
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Exception occurred in OPM executor while getting user details");
        }
        return null;
    }

    /**
     * The properties parameter hides the field, and only its event user keys are forwarded. Names
     * are matched exactly against CustomerName, and IDs follow the order of the LIST_CUSTOMERS
     * reply. For example, "A,B" with A as 5 and B as 7 builds ",5,7", and substring(1) returns
     * "5,7". Any exception returns null.
     */
    private String getCustomers(String mappedCustomer, Properties properties) {
        if (mappedCustomer.equals("-1")) {
            return "-1";
        }
        List mappedCustomerList = Arrays.asList(mappedCustomer.split(","));
        try {
            Properties listCustomerProps = new Properties();
            if(properties.containsKey("EVENT_USER")) {
                listCustomerProps.put("EVENT_USER", properties.get("EVENT_USER"));
                listCustomerProps.put("EVENT_USER_DOMAIN", properties.get("EVENT_USER_DOMAIN"));
            }
            response = restAPI.execute(productId, "LIST_CUSTOMERS", listCustomerProps, new Properties());
            StringBuilder customers = new StringBuilder();
            JSONArray customerList = (JSONArray) response;
            for (int i = 0; i < customerList.length(); i++) {
                JSONObject customer = customerList.getJSONObject(i);
                if (mappedCustomerList.contains(customer.get("CustomerName"))) {
                    customers.append(",").append(customer.get("CustomerID"));
                }
            }
            return customers.substring(1);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in OPM executor while getting customer details");
            return null;
        }
    }

    /**
     * The current policy is fetched first and every field is seeded from it, then the row's
     * non-null columns override matching fields, and the merged set is saved. JSONException gives
     * "Failed"; other exceptions go up to execute.
     */
    private String syncPasswordPolicyData(JSONObject rowDetails) throws Exception {
        Properties getPwdPolicyProps = new Properties();
        getPwdPolicyProps.putAll(properties);
        getPwdPolicyProps.put("selCustomerID","-1");
        response = restAPI.execute(productId, "GET_PWD_POLICY",getPwdPolicyProps, new Properties());
        Map responseMap = CommonUtil.jsonObjectToMap((JSONObject) response);
        properties.put("minLength",responseMap.get("minLength"));
        properties.put("preventReuseFor",responseMap.get("preventReuseFor"));
        properties.put("loginName_indepndt",responseMap.get("loginName_indepndt"));
        properties.put("loginRestriction",responseMap.get("loginRestriction"));
        properties.put("showForgotPassword",responseMap.get("showForgotPassword"));
        // When login restriction is off, badAttempt 1 and lockPeriod 0 are put as placeholders, so
        // that the UPDATE_INTERVAL case can always cast badAttempt to int.
        if((Boolean) properties.get("loginRestriction")) {
            properties.put("badAttempt", responseMap.get("badAttempt"));
            properties.put("lockPeriod", responseMap.get("lockPeriod"));
        }
        else {
            properties.put("badAttempt", 1);
            properties.put("lockPeriod", 0);
        }

        try {
            Map pwdPolicyMap = CommonUtil.jsonObjectToMap(rowDetails);
            Set<String> rules = pwdPolicyMap.keySet();
            // Keys with null values are dropped, so only the columns the row actually set reach
            // the switch.
            rules.removeIf(key -> pwdPolicyMap.get(key) == null);
            // UPDATE_INTERVAL and ALLOWED_BADLOGIN both set loginRestriction, so when both are
            // present the value comes from whichever the key set yields last.
            for (String rule : rules) {
                switch (rule) {
                    case "MIN_LENGTH":
                        properties.put("minLength", pwdPolicyMap.get(rule));
                        break;
                    case "NUMOF_OLDPASSWD":
                        int preventReUse = Integer.parseInt(pwdPolicyMap.get(rule).toString());
                        // -1 is sent as 0: a row value of -1 saves preventReuseFor 0, while 5
                        // saves 5.
                        preventReUse = preventReUse == -1 ? 0 : preventReUse;
                        properties.put("preventReuseFor", preventReUse);
                        break;
                    case "UPDATE_INTERVAL":
                        // A nonzero interval becomes lockPeriod and turns restriction on; 0 keeps
                        // the earlier lockPeriod but turns restriction off.
                        int lockPeriod = Integer.parseInt(pwdPolicyMap.get(rule).toString());
			if (lockPeriod != 0) {
			    properties.put("lockPeriod",lockPeriod);
			}
                        properties.put("loginRestriction",lockPeriod != 0);
                        int bAttempt = (int) properties.get("badAttempt");
                        // A badAttempt of -1 taken from the fetched policy is raised to 1 here.
                        bAttempt = bAttempt == -1 ? 1 : bAttempt;
                        properties.put("badAttempt", bAttempt);
                        break;
                    case "ALLOWED_BADLOGIN":
                        int badAttempt = Integer.parseInt(pwdPolicyMap.get(rule).toString());
			// Any value other than -1 is saved as badAttempt and turns restriction on; -1 turns
			// restriction off and leaves badAttempt as it was.
			if (badAttempt != -1) {
                            properties.put("badAttempt", badAttempt);
			}
                        properties.put("loginRestriction", badAttempt != -1);
                        break;
                }
            }
            // With restriction off at the end, both limits are removed so the save request leaves
            // them out.
            if(!(boolean)properties.get("loginRestriction")){
                properties.remove("lockPeriod");
                properties.remove("badAttempt");
            }
            response = restAPI.execute(productId, "SAVE_PWD_POLICY",properties, new Properties());
            return RmmApiErrorHandling.apiResponseCheck(productId,response);
        } catch (JSONException ex) {
            logger.log(Level.SEVERE, "JSON Exception occurred in executing password sync");
        }
        return "Failed";
    }

    /**
     * Fills the given Properties in place and returns the same object. IS_PROXY_ENABLED is read
     * through Boolean.valueOf on its text, so only "true" in any case turns the proxy on, and a
     * missing column means off. The proxy host, port, user and password are copied only when the
     * proxy is on, and each only if the row has it.
     */
    private Properties constructAddUpdateROProps(JSONObject rowDetails, Properties properties) {
        try {
            if(rowDetails.has("REMOTE_OFFICE_NAME")){
                properties.put("probeName", rowDetails.get("REMOTE_OFFICE_NAME"));
            }
            if (rowDetails.has("IS_PROXY_ENABLED")) {
                properties.put("proxyEnabled", Boolean.valueOf(rowDetails.get("IS_PROXY_ENABLED").toString()));
            } else {
                properties.put("proxyEnabled", false);
            }
            // Compares with the boxed Boolean true stored just above.
            if (properties.get("proxyEnabled").equals(true)) {
                if (rowDetails.has("PROXY_HOST")) {
                    properties.put("proxyHost", rowDetails.get("PROXY_HOST"));
                }
                if (rowDetails.has("PROXY_PORT")) {
                    properties.put("proxyPort", rowDetails.get("PROXY_PORT"));
                }
                if (rowDetails.has("PROXY_USERNAME")) {
                    properties.put("proxyUserName", rowDetails.get("PROXY_USERNAME"));
                }
                if (rowDetails.has("PROXY_PASSWORD")) {
                    properties.put("proxyPassword", rowDetails.get("PROXY_PASSWORD"));
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "JSON Exception occurred in OPM executor in remote office");
        }
        return properties;
    }

    /**
     * Only the OPM_SDP_SETTINGS key triggers a save; any other key returns "Success" without a
     * call. The current host, port and protocol are fetched and resent with a fixed technician key
     * value, and the fetched reply stays in response for saveSDPSettings to map.
     */
    private String executeRmmSettings(JSONObject rowDetails) throws Exception {
        if (rowDetails.get("KEY").equals("OPM_SDP_SETTINGS")) {
            properties.put("selCustomerID","-1");
            properties.put("regionID", "-1");
            response = restAPI.execute(productId, "GET_SDP_SETTINGS",properties,new Properties());
            JSONObject responseJSON = new JSONObject(response.toString());
            properties.put("host",responseJSON.get("host"));
            properties.put("port",responseJSON.get("port"));
            properties.put("protocol",responseJSON.get("protocol"));
            properties.put("consentStatus", "true");
            properties.put("TechnicianKey", "****************************************");
            return saveSDPSettings(rowDetails);
        }
        return "Success";
    }

    /**
     * Reads the response field as the reply of the call just before it, either the validation
     * reply or the current settings, and casts it to JSONObject to build the customer mapping.
     * futureSync is given the same AutoSync value. The save call then replaces response with its
     * own reply.
     */
    private String saveSDPSettings(JSONObject rowDetails) throws Exception {
        properties.put("productName","SDPMSPRESTAPI");
        properties.put("deleteCIAuto", "false");
        properties.put("ticketType",rowDetails.get("ticketType"));
        properties.put("AutoSync",rowDetails.get("AutoSync"));
        properties.put("futureSync",rowDetails.get("AutoSync"));
        JSONObject jsonResponse = (JSONObject) response;
        properties.put("customerAccountMapping", mapCustomerWithAccount(jsonResponse.toMap()));
        response = restAPI.execute(productId, "SAVE_SDP_SETTINGS",properties,new Properties());
        return RmmApiErrorHandling.apiResponseCheck(productId,response);
    }

    /**
     * Makes no result check of its own; execute checks the reply this leaves in response.
     */
    private void resetSDPSettings() throws Exception {
        properties.put("selCustomerID","-1");
        properties.put("regionID", "-1");
        properties.put("productName","SDPMSPRESTAPI");
        response = restAPI.execute(productId, "RESET_SDP_SETTINGS",properties,new Properties());
    }

    // Pairs OpM customers with SDP accounts of the same name, and their probes with sites of the same name
    private String mapCustomerWithAccount(Map<String,Object> input) {
        List<Map<String,Object>> customerAccountMappingList = new ArrayList<>();
        try {
            List<Map<String, Object>> accountList = (List) input.get("SDPAccountsData");
            List<Map<String, Object>> customerList = (List) input.get("OPMCustomerData");
            // SDPMSPAccountData is used only when SDPAccountsData is missing.
            if (accountList == null) {
                accountList = (List) input.get("SDPMSPAccountData");
            }
            if (accountList != null && customerList != null) {
                if (!accountList.isEmpty() && !customerList.isEmpty()) {
                    for (Map<String, Object> account : accountList) {
                        for (Map<String, Object> customer : customerList) {
                            String accountName = (String) account.get("accountName");
                            String customerName = (String) customer.get("customerName");
                            // Customers and accounts are paired by name ignoring case, and so are
                            // probes and sites below.
                            if (accountName.equalsIgnoreCase(customerName)) {
                                List<Map<String, Object>> probeSiteMappingList = new ArrayList<>();
                                List<Map<String, String>> siteList = (List) account.get("sites");
                                for (Map<String, String> site : siteList) {
                                    List<Map<String, String>> probeList = (List) customer.get("probes");
                                    for (Map<String, String> probe : probeList) {
                                        String siteName = site.get("siteName");
                                        String probeName = probe.get("probeName");
                                        if (siteName.equalsIgnoreCase(probeName)) {
                                            // For example, account "Acme" with site "HQ" (siteId
                                            // 11) and customer "acme" with probe "hq" (probeId 4)
                                            // give probeId 4, siteId 11, siteName "HQ".
                                            Map probeMap = new HashMap<>();
                                            probeMap.put("probeId", probe.get("probeId"));
                                            probeMap.put("siteId", site.get("siteId"));
                                            probeMap.put("siteName", siteName);
                                            probeSiteMappingList.add(probeMap);
                                        }
                                    }
                                }
                                // A customer-account pair with no matched probe and site is left
                                // out of the result.
                                if (!probeSiteMappingList.isEmpty()) {
                                    Map map = new HashMap<>();
                                    map.put("customerId", customer.get("customerId"));
                                    map.put("accountId", account.get("accountId"));
                                    map.put("accountName", accountName);
                                    map.put("probeSiteMapping", probeSiteMappingList);
                                    customerAccountMappingList.add(map);
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception e) {
            logger.log(Level.SEVERE, "Error mapping OpM Customer data with SDP Account data", e);
        }
        // The result is a URL-encoded JSON array; when nothing matched, "[]" is sent as "%5B%5D".
        return URLEncoder.encode(new JSONArray(customerAccountMappingList).toString());
    }

    /**
     * Copies only the columns the row has into the given Properties, in place. On an add
     * (operation 1) with no COMPANY_NAME, the customer name is used as the organisation. A
     * JSONException stops the copying at that point, keeping the keys already copied.
     * repImgForUpload is always removed, whichever earlier step put it in.
     */
    private void constructAddUpdateCustomerProps(int operation, JSONObject rowDetails, Properties properties){
        try {
            if(rowDetails.has("CUSTOMER_ID")){
                properties.put("selCustomerID", rowDetails.get("CUSTOMER_ID"));
            }
            if(rowDetails.has("CUSTOMER_NAME")){
                properties.put("CustomerName", rowDetails.get("CUSTOMER_NAME"));
            }
            if (rowDetails.has("COMPANY_NAME")) {
                properties.put("Organisation", rowDetails.get("COMPANY_NAME"));
            } else if (operation == 1) {
                properties.put("Organisation", rowDetails.get("CUSTOMER_NAME"));
            }
            if(rowDetails.has("CUSTOMER_EMAIL")){
                properties.put("ContactEmail", rowDetails.get("CUSTOMER_EMAIL"));
            }
            if(rowDetails.has("ACCOUNT_HEAD_NAME")){
                properties.put("ContactPerson", rowDetails.get("ACCOUNT_HEAD_NAME"));
            }
            if(rowDetails.has("HEADER_DISPLAY_NAME")){
                properties.put("reportHeader", rowDetails.get("HEADER_DISPLAY_NAME"));
            }
            if (properties.containsKey("repImgForUpload")) {
                properties.remove("repImgForUpload");
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "JSON Exception occurred in OPM executor in constructing customer data");
        }
    }
}

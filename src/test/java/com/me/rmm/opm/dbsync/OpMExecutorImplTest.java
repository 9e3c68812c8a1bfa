/*
 * Drives OpMExecutorImpl.execute with sync rows, one module at a time, and checks each result
 * against two things: rows read straight from the process-wide persistence, and the parameters of
 * the API calls that the monitoring server recorded. The server is started once for the class and
 * its call list, like the persistence, is shared by every test, so each test uses its own
 * customer, office and user names to keep its rows apart. lastCall and callCount read that shared
 * call list; stored reads the shared store.
 */
package com.me.rmm.opm.dbsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.MonitoringServer;

class OpMExecutorImplTest {

    private static final MonitoringServer server = new MonitoringServer();
    /**
     * JUnit 5 creates a new test instance for each test method by default, so every test gets a
     * new executor.
     */
    private final OpMExecutorImpl executor = new OpMExecutorImpl();

    @BeforeAll
    static void startServer() throws Exception {
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private String run(String module, int operation, String rowDetails, String oldRowDetails) {
        // The detail strings are lenient org.json text, with unquoted keys and single-quoted
        // values, which JSONObject parses as usual.
        JSONObject row = new JSONObject().put("MODULE_NAME", module).put("OPERATION", operation).put("ROW_DETAILS", new JSONObject(rowDetails));
        // OLD_ROW_DETAILS is put only when given, so the executor's getOldRowDetails falls back to
        // an empty object.
        if (oldRowDetails != null) {
            row.put("OLD_ROW_DETAILS", new JSONObject(oldRowDetails));
        }
        return executor.execute(row);
    }

    private String run(String module, int operation, String rowDetails) {
        return run(module, operation, rowDetails, null);
    }

    private static DataObject stored(String table, String column, Object value) {
        // Reads with one column equality; the rows returned are copies, so changing them does not
        // change the store.
        return AdsCommonUtilExtn.getPersistence().get(table, new Criteria(new Column(table, column), value, QueryConstants.EQUAL));
    }

    private static Map<String, String> lastCall(String api) {
        // Walks from the newest call back, so the latest call of that API wins; when this test
        // made none, a call from another test can be found, and null only when none was ever made.
        for (int i = server.calls.size() - 1; i >= 0; i--) {
            if (api.equals(server.calls.get(i).api())) {
                return server.calls.get(i).params();
            }
        }
        return null;
    }

    private static long callCount(String api) {
        // Used to show that a failed run sent nothing, by comparing the count before and after.
        return server.calls.stream().filter(call -> api.equals(call.api())).count();
    }

    private String addUser(String name, String role) {
        // Adds a user with CUSTOMERS '-1', a fixed email address and an empty LANDLINE; only the
        // name and role vary.
        return run("UserManagement", 1, "{NAME: '" + name + "', CUSTOMERS: '-1', UM_ROLE_NAME: '" + role + "', EMAILID: 'a@b.example', LANDLINE: ''}");
    }

    @Test
    void customerIsAddedThenUpdatedUnderItsOldName() throws Exception {
        assertEquals("Success", run("CustomerManagement", 1, "{CUSTOMER_NAME: 'Hooli', CUSTOMER_EMAIL: 'it@hooli.example'}"));
        // The update finds the customer by the old name in OLD_ROW_DETAILS; COMPANY_NAME is
        // expected in ORGANISATION, while the email from the add must survive because this row
        // does not carry it.
        assertEquals("Success", run("CustomerManagement", 2, "{CUSTOMER_NAME: 'Hooli XYZ', COMPANY_NAME: 'Hooli Inc'}", "{CUSTOMER_NAME: 'Hooli'}"));
        assertTrue(stored("CustomerInfo", "CUSTOMERNAME", "Hooli").isEmpty());
        Row customer = stored("CustomerInfo", "CUSTOMERNAME", "Hooli XYZ").getFirstRow("CustomerInfo");
        assertEquals("Hooli Inc", customer.get("ORGANISATION"));
        assertEquals("it@hooli.example", customer.get("CONTACTEMAIL"));
    }

    @Test
    void customerIsDeletedAndAnUnknownOneFails() {
        run("CustomerManagement", 1, "{CUSTOMER_NAME: 'Soylent'}");
        assertEquals("Success", run("CustomerManagement", 3, "{CUSTOMER_NAME: 'Soylent'}"));
        assertTrue(stored("CustomerInfo", "CUSTOMERNAME", "Soylent").isEmpty());
        // Deleting the same customer a second time is expected to fail, as it no longer exists.
        assertEquals("Failed", run("CustomerManagement", 3, "{CUSTOMER_NAME: 'Soylent'}"));
    }

    @Test
    void customerAddressUpdatesTheStoredCustomer() throws Exception {
        run("CustomerManagement", 1, "{CUSTOMER_NAME: 'Vandelay', ACCOUNT_HEAD_NAME: 'Art'}");
        // No old row details here: the customer is found by CUSTOMER_NAME, and CONTACTPERSON from
        // the add must be kept; a name never added fails.
        assertEquals("Success", run("CustomerAddress", 2, "{CUSTOMER_NAME: 'Vandelay', CUSTOMER_EMAIL: 'art@vandelay.example'}"));
        Row customer = stored("CustomerInfo", "CUSTOMERNAME", "Vandelay").getFirstRow("CustomerInfo");
        assertEquals("art@vandelay.example", customer.get("CONTACTEMAIL"));
        assertEquals("Art", customer.get("CONTACTPERSON"));
        assertEquals("Failed", run("CustomerAddress", 2, "{CUSTOMER_NAME: 'Kramerica', CUSTOMER_EMAIL: 'ck@kramerica.example'}"));
    }

    @Test
    void remoteOfficeIsAddedThenRenamed() throws Exception {
        run("CustomerManagement", 1, "{CUSTOMER_NAME: 'Wonka'}");
        Object customerId = stored("CustomerInfo", "CUSTOMERNAME", "Wonka").getFirstRow("CustomerInfo").get("CUSTOMERID");
        assertEquals("Success", run("RemoteOffice", 1, "{CUSTOMER_NAME: 'Wonka', REMOTE_OFFICE_NAME: 'Wonka Mill'}"));
        // API parameters are recorded as strings, so the stored CUSTOMERID is compared through
        // String.valueOf.
        assertEquals(String.valueOf(customerId), lastCall("ADD_REMOTE_OFFICE").get("CustomerID"));
        assertEquals("Success", run("RemoteOffice", 2, "{CUSTOMER_NAME: 'Wonka', REMOTE_OFFICE_NAME: 'Wonka Works'}", "{REMOTE_OFFICE_NAME: 'Wonka Mill'}"));
        Map<String, String> update = lastCall("UPDATE_REMOTE_OFFICE");
        // The update sends the old office name as displayName and the new one as probeName.
        assertEquals("Wonka Mill", update.get("displayName"));
        assertEquals("Wonka Works", update.get("probeName"));
        // A row with no CUSTOMER_NAME, whose old and new office names are equal, is still expected
        // to succeed.
        assertEquals("Success", run("RemoteOffice", 2, "{REMOTE_OFFICE_NAME: 'Wonka Works', IS_PROXY_ENABLED: true}", "{REMOTE_OFFICE_NAME: 'Wonka Works'}"));
    }

    @Test
    void remoteOfficeIsDeletedAndARowWithoutItsNameFails() {
        run("CustomerManagement", 1, "{CUSTOMER_NAME: 'Stark'}");
        run("RemoteOffice", 1, "{CUSTOMER_NAME: 'Stark', REMOTE_OFFICE_NAME: 'Stark Tower'}");
        assertEquals("Success", run("RemoteOfficeDelete", 3, "{CUSTOMER_NAME: 'Stark', REMOTE_OFFICE_NAME: 'Stark Tower'}"));
        assertEquals("Stark Tower", lastCall("DELETE_REMOTE_OFFICE").get("probeName"));
        // Without REMOTE_OFFICE_NAME there is no office to delete, so the run is expected to fail.
        assertEquals("Failed", run("RemoteOfficeDelete", 3, "{CUSTOMER_NAME: 'Stark'}"));
    }

    @Test
    void passwordPolicyMergesTheRowIntoTheServerPolicy() {
        // ALLOWED_BADLOGIN is an explicit JSON null; the run must still succeed.
        assertEquals("Success", run("AaaPasswordRule", 2, "{MIN_LENGTH: 12, ALLOWED_BADLOGIN: null}"));
        Map<String, String> saved = lastCall("SAVE_PWD_POLICY");
        assertEquals("12", saved.get("minLength"));
        // showForgotPassword is expected as "true" although the row does not carry it.
        assertEquals("true", saved.get("showForgotPassword"));
    }

    @Test
    void passwordPolicyRules() {
        run("AaaPasswordProfile", 2, "{NUMOF_OLDPASSWD: -1}");
        // A NUMOF_OLDPASSWD of -1 is expected to be sent as preventReuseFor "0".
        assertEquals("0", lastCall("SAVE_PWD_POLICY").get("preventReuseFor"));
        run("AaaAccAdminProfile", 2, "{UPDATE_INTERVAL: 0}");
        Map<String, String> saved = lastCall("SAVE_PWD_POLICY");
        // UPDATE_INTERVAL 0 is expected to turn loginRestriction off and to leave badAttempt and
        // lockPeriod out of the call.
        assertEquals("false", saved.get("loginRestriction"));
        assertFalse(saved.containsKey("badAttempt") || saved.containsKey("lockPeriod"));
    }

    @Test
    void userIsAddedUpdatedAndDeleted() {
        run("CustomerManagement", 1, "{CUSTOMER_NAME: 'Tyrell'}");
        run("CustomerManagement", 1, "{CUSTOMER_NAME: 'Cyberdyne'}");
        String user = "{NAME: 'rdeckard', CUSTOMERS: 'Tyrell,Cyberdyne', UM_ROLE_NAME: 'Operator', EMAILID: 'rd@tyrell.example', LANDLINE: ''}";
        assertEquals("Success", run("UserManagement", 1, user));
        // Two customer names, comma separated, are expected to become two comma-separated customer
        // ids, and the second is checked against CustomerInfo.
        String[] customerIds = lastCall("ADD_USER").get("customerList").split(",");
        assertEquals(2, customerIds.length);
        assertFalse(stored("CustomerInfo", "CUSTOMERID", Long.valueOf(customerIds[1])).isEmpty());
        assertFalse(stored("AaaUser", "FIRST_NAME", "rdeckard").isEmpty());
        // The same user row with only the email changed is expected to send the new address to
        // UPDATE_USER.
        assertEquals("Success", run("UserEmail", 2, user.replace("rd@", "rick@")));
        assertEquals("rick@tyrell.example", lastCall("UPDATE_USER").get("emailId"));
        assertEquals("Success", run("DeleteUser", 3, "{NAME: 'rdeckard'}"));
        assertTrue(stored("AaaUser", "FIRST_NAME", "rdeckard").isEmpty());
        // The add is expected to fail for the role 'Replicant', while the same call with
        // 'Operator' succeeds elsewhere in this class.
        assertEquals("Failed", addUser("roy", "Replicant"));
    }

    @Test
    void passwordIsCopiedIntoTheLoginsPasswordRow() throws Exception {
        addUser("pwuser", "Operator");
        assertEquals("Success", run("PasswordManagement", 2, "{NAME: 'pwuser', PASSWORD: 'hash1', SALT: 'salt1', CREATEDTIME: '1785000000000'}"));
        // Follows the login's chain of ids, from AaaLogin through AaaAccount and AaaAccPassword,
        // to the AaaPassword row that the update must have written.
        Object loginId = stored("AaaLogin", "NAME", "pwuser").getFirstRow("AaaLogin").get("LOGIN_ID");
        Object accountId = stored("AaaAccount", "LOGIN_ID", loginId).getFirstRow("AaaAccount").get("ACCOUNT_ID");
        Object passwordId = stored("AaaAccPassword", "ACCOUNT_ID", accountId).getFirstRow("AaaAccPassword").get("PASSWORD_ID");
        Row password = stored("AaaPassword", "PASSWORD_ID", passwordId).getFirstRow("AaaPassword");
        assertEquals("hash1", password.get("PASSWORD"));
        assertEquals("salt1", password.get("SALT"));
        // CREATEDTIME arrives as a string but is expected in the store as a long.
        assertEquals(1785000000000L, password.get("CREATEDTIME"));
        // A login name that was never added is expected to fail.
        assertEquals("Failed", run("PasswordManagement", 2, "{NAME: 'nouser', PASSWORD: 'hash2', SALT: 'salt2', CREATEDTIME: '1785000000000'}"));
    }

    @Test
    void natSettingsAreSaved() {
        assertEquals("Success", run("NatSettings", 2, "{NAT_ADDRESS: 'nat.example', MONITORING_PORT: '8443'}"));
        assertEquals("nat.example", lastCall("SAVE_NAT_SETTINGS").get("natname"));
        assertEquals("8443", lastCall("SAVE_NAT_SETTINGS").get("natport"));
    }

    @Test
    void buildNumberIsInsertedThenUpdatedInPlace() throws Exception {
        run("RMMBuildHistory", 1, "{PARAM_NAME: 'DC_RMM_FW_BUILDNUMBER', PARAM_VALUE: '100', MODIFIED_TIME: '1'}");
        run("RMMBuildHistory", 2, "{PARAM_NAME: 'DC_RMM_FW_BUILDNUMBER', PARAM_VALUE: '101', MODIFIED_TIME: '2'}");
        DataObject params = stored("RMMPARAMS", "PARAM_NAME", "DC_RMM_FW_BUILDNUMBER");
        assertEquals("101", params.getFirstRow("RMMPARAMS").get("PARAM_VALUE"));
        // The second run must change the one existing row rather than add a second, so no row with
        // the old value remains.
        assertTrue(stored("RMMPARAMS", "PARAM_VALUE", "100").isEmpty());
    }

    @Test
    void personalizationAndUserLanguageAreSaved() throws Exception {
        assertEquals("Success", run("UserPersonalization", 2, "{LANGUAGE_SELECTED: 'de_DE', SESSION_TIMEOUT: 45}"));
        // The integer SESSION_TIMEOUT is expected in the call as the string "45".
        assertEquals("45", lastCall("UPDATE_PERSONALIZE").get("sessiontimeout"));
        addUser("languser", "Operator");
        assertEquals("Success", run("LanguageSettings", 2, "{USER_NAME: 'languser', LANGUAGE_SELECTED: 'ja_JP'}"));
        Map<String, String> language = lastCall("UPDATE_LANGUAGE");
        assertEquals("ja_JP", language.get("languageSelected"));
        // The user is named in the row, but the call is expected to carry that user's USER_ID from
        // AaaUser.
        assertEquals(String.valueOf(stored("AaaUser", "FIRST_NAME", "languser").getFirstRow("AaaUser").get("USER_ID")), language.get("userId"));
    }

    @Test
    void helpDeskIsSavedWithCustomersMappedToAccountsByOfficeAndSite() {
        run("CustomerManagement", 1, "{CUSTOMER_NAME: 'INITECH'}");
        run("RemoteOffice", 1, "{CUSTOMER_NAME: 'INITECH', REMOTE_OFFICE_NAME: 'initech lab'}");
        run("CustomerManagement", 1, "{CUSTOMER_NAME: 'Globex'}");
        run("RemoteOffice", 1, "{CUSTOMER_NAME: 'Globex', REMOTE_OFFICE_NAME: 'Globex Annex'}");
        long saves = callCount("SAVE_SDP_SETTINGS");
        // An empty AUTH_KEY is expected to fail before any save, so the SAVE_SDP_SETTINGS count
        // must not change.
        assertEquals("Failed", run("SDPIntegration", 1, "{SERVER: 'hd.example', PORT: 8080, PROTOCOL: 'https', AUTH_KEY: '', ticketType: 'Incident', AutoSync: true}"));
        assertEquals(saves, callCount("SAVE_SDP_SETTINGS"));
        assertEquals("Success", run("SDPIntegration", 1, "{SERVER: 'hd.example', PORT: 8080, PROTOCOL: 'https', AUTH_KEY: 'K1', ticketType: 'Incident', AutoSync: true}"));
        Map<String, String> saved = lastCall("SAVE_SDP_SETTINGS");
        assertEquals("hd.example", saved.get("host"));
        JSONArray mapping = new JSONArray(saved.get("customerAccountMapping"));
        // Two customers, each with an office, exist by now, yet exactly one mapping entry is
        // expected.
        assertEquals(1, mapping.length());
        assertEquals(303, mapping.getJSONObject(0).getInt("accountId"));
        // The site name is expected as 'Initech Lab' although the office was added as 'initech
        // lab'.
        assertEquals("Initech Lab", mapping.getJSONObject(0).getJSONArray("probeSiteMapping").getJSONObject(0).getString("siteName"));
    }

    @Test
    void rmmSettingsSaveTheCurrentHelpDeskSettingsAgain() {
        // Saves its own settings first, so the test does not depend on what other tests saved or
        // reset.
        run("SDPIntegration", 1, "{SERVER: 'hd2.example', PORT: 8443, PROTOCOL: 'https', AUTH_KEY: 'K2', ticketType: 'Incident', AutoSync: true}");
        assertEquals("Success", run("RMMSettings", 2, "{KEY: 'OPM_SDP_SETTINGS', ticketType: 'Request', AutoSync: false}"));
        Map<String, String> saved = lastCall("SAVE_SDP_SETTINGS");
        assertEquals("hd2.example", saved.get("host"));
        // The host is expected from the settings saved just before, and the ticket type from this
        // row.
        assertEquals("Request", saved.get("ticketType"));
    }

    @Test
    void resetForgetsHelpDeskSettingsSoRmmSettingsFail() {
        run("SDPIntegration", 1, "{SERVER: 'hd3.example', PORT: 8443, PROTOCOL: 'https', AUTH_KEY: 'K3', ticketType: 'Incident', AutoSync: true}");
        assertEquals("Success", run("ResetSDPIntegration", 3, "{}"));
        // After the reset there are no settings left to save again, so RMMSettings is expected to
        // fail.
        assertEquals("Failed", run("RMMSettings", 2, "{KEY: 'OPM_SDP_SETTINGS', ticketType: 'Request', AutoSync: false}"));
    }

    @Test
    void otherModulesAreMirroredIntoTheirTable() throws Exception {
        assertEquals("Success", run("ADSProductAPIS", 1, "{API_NAME: 'TEST_API', API_VERSION: '1'}"));
        // The expectations follow the base executor's rules: add, set values on the rows matching
        // the old row, delete the rows matching, and fail for an unmapped module.
        assertEquals("Success", run("ADSProductAPIS", 2, "{API_VERSION: '2'}", "{API_NAME: 'TEST_API'}"));
        assertEquals("2", stored("ADSProductAPIS", "API_NAME", "TEST_API").getFirstRow("ADSProductAPIS").get("API_VERSION"));
        assertEquals("Success", run("ADSProductAPIS", 3, "{API_NAME: 'TEST_API'}"));
        assertTrue(stored("ADSProductAPIS", "API_NAME", "TEST_API").isEmpty());
        assertEquals("Failed", run("NoSuchModule", 1, "{API_NAME: 'TEST_API'}"));
    }
}

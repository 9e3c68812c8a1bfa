/*
 * Mirrors one sync row into the local table mapped to its module: execute finds the table in
 * moduleTableMap and then adds, updates or deletes rows in the process-wide persistence, using
 * equality criteria that matching builds from the row's columns. Every outcome, including any
 * exception from the store, is returned as "Success" or "Failed" instead of being thrown.
 */
package com.me.rmm.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The base executor: mirrors a sync row into the local table of its module.
 */
public class RmmExecutorImpl {

    private static Logger logger = Logger.getLogger("RmmLogger");
    /**
     * Maps each module name to its table name; a module missing here fails before the store is
     * touched.
     */
    protected static Properties moduleTableMap = CommonUtil.loadProperties("module-tables.properties");

    public JSONObject getRowDetails(JSONObject jsonRow) {
        // A missing ROW_DETAILS gives an empty object, never null, so the column loops below
        // simply run zero times.
        return jsonRow.optJSONObject("ROW_DETAILS", new JSONObject());
    }

    public JSONObject getOldRowDetails(JSONObject jsonRow) {
        return jsonRow.optJSONObject("OLD_ROW_DETAILS", new JSONObject());
    }

    /**
     * Operation 1 adds the row, 2 sets its values on the rows matching the old row, and 3
     * deletes the rows matching it.
     */
    public String execute(JSONObject jsonRow) {
        // These are read outside the try, so a row without MODULE_NAME or OPERATION throws
        // JSONException to the caller instead of returning Failed.
        String moduleName = jsonRow.getString("MODULE_NAME");
        int operation = jsonRow.getInt("OPERATION");
        String tableName = moduleTableMap.getProperty(moduleName);
        if (tableName == null) {
            logger.log(Level.SEVERE, "No table for module - " + moduleName);
            return "Failed";
        }
        try {
            Persistence persistence = AdsCommonUtilExtn.getPersistence();
            JSONObject rowDetails = getRowDetails(jsonRow);
            if (operation == 1) {
                Row row = new Row(tableName);
                // Values go in as org.json returns them, so a JSON null is stored as
                // JSONObject.NULL, not as Java null.
                rowDetails.keySet().forEach(column -> row.set(column, rowDetails.get(column)));
                DataObject dataObject = new DataObject();
                dataObject.addRow(row);
                persistence.add(dataObject);
            } else if (operation == 2) {
                // With no or empty old row details, matching returns null and get returns every
                // row of the table, so all of them take the new values.
                DataObject dataObject = persistence.get(tableName, matching(tableName, getOldRowDetails(jsonRow)));
                dataObject.getRows(tableName).forEachRemaining(row -> {
                    rowDetails.keySet().forEach(column -> row.set(column, rowDetails.get(column)));
                    // The rows from get are copies; only those passed to updateRow are written
                    // back by update.
                    dataObject.updateRow(row);
                });
                persistence.update(dataObject);
            } else if (operation == 3) {
                persistence.delete(matching(tableName, rowDetails));
            }
            // Operations other than 1, 2 and 3 change nothing and still report Success.
            return "Success";
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in executor for module - " + moduleName + " :: Operation - " + operation, e);
            return "Failed";
        }
    }

    /**
     * ANDs one equality per key: {NAME: 'a', ID: 5} gives NAME = 'a' and ID = 5; an empty object
     * gives null.
     */
    private Criteria matching(String tableName, JSONObject columns) {
        Criteria criteria = null;
        for (String column : columns.keySet()) {
            Criteria columnCriteria = new Criteria(new Column(tableName, column), columns.get(column), QueryConstants.EQUAL);
            criteria = criteria == null ? columnCriteria : criteria.and(columnCriteria);
        }
        return criteria;
    }
}

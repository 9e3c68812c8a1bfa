/*
 * Stand-in for the persistence framework, written from its callers here: the real framework
 * can't be had. One in-memory store for the whole process.
 */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Rows read from or to be written to the persistence.
 */
public class DataObject {

    final List<Row> rows = new ArrayList<>();
    final List<Row> updatedRows = new ArrayList<>();

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public Row getFirstRow(String tableName) throws DataAccessException {
        Row row = getRow(tableName);
        if (row == null) {
            throw new DataAccessException("No row of table " + tableName);
        }
        return row;
    }

    public Row getRow(String tableName) {
        return rows.stream().filter(row -> row.tableName.equals(tableName)).findFirst().orElse(null);
    }

    public Iterator<Row> getRows(String tableName) {
        return rows.stream().filter(row -> row.tableName.equals(tableName)).iterator();
    }

    public void addRow(Row row) {
        rows.add(row);
    }

    /**
     * Marks the row to be written back by Persistence.update.
     */
    public void updateRow(Row row) {
        updatedRows.add(row);
    }
}

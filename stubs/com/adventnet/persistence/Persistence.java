/*
 * Stand-in for the persistence framework, written from its callers here: the real framework
 * can't be had. One in-memory store for the whole process.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table is a list of rows and comes into being with its first row. Rows are handed out as
 * copies, so a change reaches the store only through update.
 */
public class Persistence {

    private final Map<String, List<Row>> tables = new HashMap<>();

    /**
     * The rows of the table that meet the criteria; all of them when it is null.
     */
    public synchronized DataObject get(String tableName, Criteria criteria) {
        DataObject dataObject = new DataObject();
        for (Row row : table(tableName)) {
            if (criteria == null || criteria.matches(Map.of(tableName, row))) {
                dataObject.addRow(row.copy());
            }
        }
        return dataObject;
    }

    /**
     * The rows of the tables that the select columns name, after the joins and the criteria.
     */
    public synchronized DataObject get(SelectQueryImpl query) {
        List<Map<String, Row>> joined = new ArrayList<>();
        for (Row row : table(query.tableName)) {
            joined.add(Map.of(query.tableName, row));
        }
        for (Join join : query.joins) {
            List<Map<String, Row>> next = new ArrayList<>();
            for (Map<String, Row> rows : joined) {
                for (Row referencedRow : table(join.referencedTableName)) {
                    if (rows.containsKey(join.tableName) && join.matches(rows.get(join.tableName), referencedRow)) {
                        Map<String, Row> both = new HashMap<>(rows);
                        both.put(join.referencedTableName, referencedRow);
                        next.add(both);
                    }
                }
            }
            joined = next;
        }
        DataObject dataObject = new DataObject();
        List<Row> selected = new ArrayList<>();
        for (Map<String, Row> rows : joined) {
            if (query.criteria == null || query.criteria.matches(rows)) {
                for (Column column : query.selectColumns) {
                    Row row = rows.get(column.tableName);
                    if (row != null && !selected.contains(row)) {
                        selected.add(row);
                        dataObject.addRow(row.copy());
                    }
                }
            }
        }
        return dataObject;
    }

    public synchronized void add(DataObject dataObject) {
        for (Row row : dataObject.rows) {
            Row stored = row.copy();
            stored.stored = null;
            tables.computeIfAbsent(row.tableName, name -> new ArrayList<>()).add(stored);
        }
    }

    /**
     * Writes back the rows passed to updateRow, and nothing else.
     */
    public synchronized void update(DataObject dataObject) {
        for (Row row : dataObject.updatedRows) {
            row.stored.values.putAll(row.values);
        }
    }

    public synchronized void delete(Criteria criteria) {
        tables.forEach((tableName, rows) -> rows.removeIf(row -> criteria.matches(Map.of(tableName, row))));
    }

    private List<Row> table(String tableName) {
        return tables.getOrDefault(tableName, List.of());
    }
}

/*
 * Stand-in for the persistence framework's query API, written from its callers here: the real
 * framework can't be had. Works on the in-memory store of com.adventnet.persistence.Persistence.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Objects;

/**
 * An inner join of two tables on pairs of columns.
 */
public class Join {

    public final String tableName;
    public final String referencedTableName;
    private final String[] columns;
    private final String[] referencedColumns;

    /**
     * Ignores joinType, so always inner, unlike the framework's outer joins.
     */
    public Join(String tableName, String referencedTableName, String[] columns, String[] referencedColumns, int joinType) {
        this.tableName = tableName;
        this.referencedTableName = referencedTableName;
        this.columns = columns;
        this.referencedColumns = referencedColumns;
    }

    public boolean matches(Row row, Row referencedRow) {
        for (int i = 0; i < columns.length; i++) {
            if (!Objects.equals(row.get(columns[i]), referencedRow.get(referencedColumns[i]))) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Stand-in for the persistence framework's query API, written from its callers here: the real
 * framework can't be had. Works on the in-memory store of com.adventnet.persistence.Persistence.
 */
package com.adventnet.ds.query;

public class Column {

    public final String tableName;
    public final String columnName;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    /**
     * "*" as the column name stands for all columns of the table.
     */
    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }
}

/*
 * Stand-in for the persistence framework, written from its callers here: the real framework
 * can't be had. One in-memory store for the whole process.
 */
package com.adventnet.persistence;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a table, column to value. A row handed out by the persistence is a copy that
 * remembers the stored row it came from.
 */
public class Row {

    final String tableName;
    final Map<String, Object> values = new HashMap<>();
    Row stored;

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    Row copy() {
        Row copy = new Row(tableName);
        copy.values.putAll(values);
        copy.stored = this;
        return copy;
    }
}

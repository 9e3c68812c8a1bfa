/*
 * Stand-in for the persistence framework's query API, written from its callers here: the real
 * framework can't be had. Works on the in-memory store of com.adventnet.persistence.Persistence.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Map;
import java.util.Objects;

/**
 * A column equal to a value, and every criteria joined to it with and.
 */
public class Criteria {

    private final Column column;
    private final Object value;
    private Criteria next;

    /**
     * Ignores the comparator, always equal; the framework's Criteria honours it.
     */
    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
    }

    public Criteria and(Criteria criteria) {
        Criteria both = new Criteria(column, value, QueryConstants.EQUAL);
        both.next = next == null ? criteria : next.and(criteria);
        return both;
    }

    /**
     * Whether the rows, one a table, meet this criteria.
     */
    public boolean matches(Map<String, Row> rows) {
        Row row = rows.get(column.tableName);
        return row != null && Objects.equals(row.get(column.columnName), value) && (next == null || next.matches(rows));
    }
}

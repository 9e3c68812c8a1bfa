/*
 * Stand-in for the persistence framework's query API, written from its callers here: the real
 * framework can't be had. Works on the in-memory store of com.adventnet.persistence.Persistence.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl {

    public final String tableName;
    public final List<Join> joins = new ArrayList<>();
    public final List<Column> selectColumns = new ArrayList<>();
    public Criteria criteria;

    public SelectQueryImpl(Table table) {
        tableName = table.tableName;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }
}

/*
 * Stand-in for the persistence framework's query API, written from its callers here: the real
 * framework can't be had. Works on the in-memory store of com.adventnet.persistence.Persistence.
 */
package com.adventnet.ds.query;

public class QueryConstants {

    public static final int EQUAL = 0;
}

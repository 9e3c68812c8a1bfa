/*
 * Stand-in for the persistence framework, written from its callers here: the real framework
 * can't be had. One in-memory store for the whole process.
 */
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    public DataAccessException(String message) {
        super(message);
    }
}

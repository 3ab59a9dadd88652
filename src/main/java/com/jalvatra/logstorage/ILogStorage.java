package com.jalvatra.logstorage;

/**
 * A store for collected log lines. The application keeps a field of this type; the build has no
 * implementation of it.
 */
public interface ILogStorage {
}

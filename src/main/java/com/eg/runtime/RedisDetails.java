package com.eg.runtime;

/**
 * Server, database and command of a Redis call.
 */
public class RedisDetails {
    /**
     * Read directly by TraceTransaction.setRedisDetails, which skips any that are null.
     */
    final String host;
    final String port;
    final String db;
    final String command;

    public RedisDetails(String host, String port, String db, String command) {
        this.host = host;
        this.port = port;
        this.db = db;
        this.command = command;
    }
}

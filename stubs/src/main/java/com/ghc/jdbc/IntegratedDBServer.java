// Stand-in for the integrated results database server: it holds no database, it only lets the
// agent's start-up touch it.
package com.ghc.jdbc;

public final class IntegratedDBServer {

    private static final IntegratedDBServer INSTANCE = new IntegratedDBServer();

    private IntegratedDBServer() {
    }

    public static IntegratedDBServer getUniqueInstance() {
        return INSTANCE;
    }
}

/*
 * Stand-in for the host platform's transactions (the platform is not available here). Each handle
 * keeps a snapshot of the store and a savepoint of each database, so that closing a handle marked
 * for rollback undoes what was saved since it opened; the outermost close commits.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {

    private static final Deque<TXHandle> OPEN = new ArrayDeque<>();

    /** Joins the running transaction, or begins one. */
    public static TXHandle required() {
        return open();
    }

    /** Begins a transaction of its own. */
    public static TXHandle requiresNew(String name) {
        // The name is ignored and this is the same as required(), so the handle joins the running
        // transaction and its work commits only with the outermost close, unlike the platform,
        // which begins a separate transaction.
        return open();
    }

    private static synchronized TXHandle open() {
        if (OPEN.isEmpty()) {
            for (Connection c : DB.connections()) {
                autoCommit(c, false);
            }
        }
        TXHandle h = new TXHandle();
        for (Connection c : DB.connections()) {
            h.savepoint(c);
        }
        OPEN.push(h);
        return h;
    }

    /** A database opened inside a transaction takes part in it from then on. */
    public static synchronized void joinConnection(Connection c) {
        if (!OPEN.isEmpty()) {
            autoCommit(c, false);
            for (TXHandle h : OPEN) {
                h.savepoint(c);
            }
        }
    }

    static synchronized void close(TXHandle h) {
        OPEN.remove(h);
        if (OPEN.isEmpty()) {
            for (Connection c : DB.connections()) {
                try {
                    c.commit();
                } catch (SQLException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
                autoCommit(c, true);
            }
        }
    }

    private static void autoCommit(Connection c, boolean on) {
        try {
            c.setAutoCommit(on);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}

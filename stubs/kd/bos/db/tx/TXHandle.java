/*
 * Stand-in for the host platform's transaction handle (the platform is not available here); see TX.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class TXHandle implements AutoCloseable {

    private final Map<String, Map<String, DynamicObject>> snapshot = DataStore.snapshot();
    private final Map<Connection, Savepoint> savepoints = new LinkedHashMap<>();
    private boolean rollback;
    private boolean closed;

    void savepoint(Connection c) {
        try {
            savepoints.put(c, c.setSavepoint());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    /** The work stays unless the handle is marked for rollback; the outermost close commits it. */
    public void commit() {
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (rollback) {
            DataStore.restore(snapshot);
            for (Map.Entry<Connection, Savepoint> e : savepoints.entrySet()) {
                try {
                    e.getKey().rollback(e.getValue());
                } catch (SQLException ex) {
                    throw new IllegalStateException(ex.getMessage(), ex);
                }
            }
        }
        TX.close(this);
    }
}

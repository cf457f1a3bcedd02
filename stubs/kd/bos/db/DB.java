/*
 * Stand-in for the host platform's DB (the platform is not available here): one in-memory H2
 * database per route key, set up from the classpath script dbscript/<routeKey>.sql when it is first
 * opened. Inside a transaction (TX) writes wait for the outermost handle to commit.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;

public class DB {

    private static final Map<String, Connection> CONNECTIONS = new LinkedHashMap<>();
    private static int generation;

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        try (Statement st = connection(route).createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            String[] names = new String[meta.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = meta.getColumnLabel(i + 1).toLowerCase();
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(names, rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = connection(route).prepareStatement(sql)) {
            for (Object[] p : params) {
                for (int i = 0; i < p.length; i++) {
                    ps.setObject(i + 1, p[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The open connections, for TX's savepoints and commits. */
    public static synchronized List<Connection> connections() {
        return new ArrayList<>(CONNECTIONS.values());
    }

    /** Drops every route's database; each is set up again from its script on next use. */
    public static synchronized void reset() {
        for (Connection c : CONNECTIONS.values()) {
            try {
                c.close();
            } catch (SQLException ignored) {
                // a closed in-memory database is gone either way
            }
        }
        CONNECTIONS.clear();
        generation++;
    }

    private static synchronized Connection connection(DBRoute route) throws SQLException {
        Connection c = CONNECTIONS.get(route.getRouteKey());
        if (c == null) {
            c = DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + "_" + generation
                    + ";DB_CLOSE_DELAY=-1");
            runScript(c, "dbscript/" + route.getRouteKey() + ".sql");
            CONNECTIONS.put(route.getRouteKey(), c);
            TX.joinConnection(c);
        }
        return c;
    }

    private static void runScript(Connection c, String resource) throws SQLException {
        try (InputStream in = DB.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return;
            }
            Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter(";");
            try (Statement st = c.createStatement()) {
                while (scanner.hasNext()) {
                    String sql = scanner.next().trim();
                    if (!sql.isEmpty()) {
                        st.execute(sql);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

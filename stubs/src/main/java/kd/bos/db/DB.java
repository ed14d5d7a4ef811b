/* Stand-in for the Kingdee Cosmic platform: ids and SQL on one in-memory H2 database, filled from the data file. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.standin.StandinData;

// Data file: "sql": ["create table ...", "insert into ...", ...] run in order when the data is loaded.
public final class DB {

    private static final long FIRST_ID = 100_000_000_000_000_000L;
    private static final AtomicLong NEXT_ID = new AtomicLong(FIRST_ID);
    private static Connection connection;

    static {
        StandinData.onLoad(DB::reset);
    }

    private DB() {
    }

    /**
     * Ids here count up from a fixed start and restart whenever the data is reloaded, unlike the
     * platform's generator, whose ids stay unique across the whole system.
     */
    public static long genGlobalLongId() {
        return NEXT_ID.incrementAndGet();
    }

    /**
     * The route is ignored here and in update: every statement goes to one in-memory H2 database,
     * unlike the platform, which sends it to the database the route names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(resultSet);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
        }
        return statement;
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1;MODE=MySQL", "sa", "");
            try (Statement statement = connection.createStatement()) {
                for (Object sql : StandinData.list("sql")) {
                    statement.execute(sql.toString());
                }
            }
        }
        return connection;
    }

    private static synchronized void reset() {
        NEXT_ID.set(FIRST_ID);
        if (connection != null) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("DROP ALL OBJECTS");
            } catch (SQLException e) {
                throw new IllegalStateException("cannot reset the in-memory database", e);
            }
            try {
                connection.close();
            } catch (SQLException ignored) {
                // the database is already emptied
            }
            connection = null;
        }
    }
}

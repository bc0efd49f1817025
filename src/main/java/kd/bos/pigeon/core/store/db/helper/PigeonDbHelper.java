/*
 * Opens a fresh JDBC connection to the current thread's account database for every call, runs one
 * query, update or batch on it, and closes everything before returning. query, update and
 * batchUpdate share setParams, which binds values in list order and turns any java.util.Date into
 * a Timestamp. placeholders builds matching IN lists. A RequestContext must be set on the thread
 * before any call, because the URL is built from its account id.
 */
package kd.bos.pigeon.core.store.db.helper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;

/**
 * JDBC access to the current RequestContext's account database. The setting mq.pigeon.db.url
 * names it, with {accountId} replaced by the account id. SQL errors are thrown unchecked.
 */
public class PigeonDbHelper {

    private static final String DB_URL_KEY = "mq.pigeon.db.url";

    /**
     * An in-memory H2 database per account. DB_CLOSE_DELAY=-1 keeps it alive after the last
     * connection closes. This matters because every helper call closes its connection, and without
     * it the data would vanish between calls.
     */
    private static final String DB_URL_DEFAULT = "jdbc:h2:mem:pigeon_{accountId};DB_CLOSE_DELAY=-1";

    interface RowMapper<E> {
        E map(ResultSet rs) throws SQLException;
    }

    public static Connection getConnection() throws SQLException {
        // A system property overrides the default. Every {accountId} in the URL is replaced, so
        // with the default an account named a1 gets pigeon_a1.
        String url = System.getProperty(DB_URL_KEY, DB_URL_DEFAULT).replace("{accountId}", RequestContext.get().getAccountId());
        return DriverManager.getConnection(url);
    }

    static <E> List<E> query(String sql, RowMapper<E> mapper, List<Object> params) {
        // Try-with-resources closes the result set, the statement and the connection in reverse
        // order, even when the mapper throws.
        try (Connection connection = getConnection(); PreparedStatement ps = prepare(connection, sql, params);
             ResultSet rs = ps.executeQuery()) {
            List<E> list = new ArrayList<>();
            while (rs.next()) {
                list.add(mapper.map(rs));
            }
            return list;
        } catch (SQLException e) {
            // The failing SQL text becomes the message, so the logged error names the statement,
            // and the cause is kept.
            throw new IllegalStateException(sql, e);
        }
    }

    static int update(String sql, List<Object> params) {
        try (Connection connection = getConnection(); PreparedStatement ps = prepare(connection, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    static void batchUpdate(String sql, List<List<Object>> paramsList) {
        // All parameter lists are bound to one statement on one connection and sent as a single
        // batch. An empty list binds nothing.
        try (Connection connection = getConnection(); PreparedStatement ps = connection.prepareStatement(sql)) {
            for (List<Object> params : paramsList) {
                setParams(ps, params);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /**
     * "?, ?, ?" for n values.
     */
    static String placeholders(int n) {
        // For example, n = 3 gives three marks joined by comma and space. A negative n makes
        // nCopies throw IllegalArgumentException.
        return String.join(", ", Collections.nCopies(n, "?"));
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        setParams(ps, params);
        return ps;
    }

    private static void setParams(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object param = params.get(i);
            // JDBC indexes start at 1. A java.util.Date is wrapped as a Timestamp from its
            // milliseconds, so the time of day is kept when it is bound.
            ps.setObject(i + 1, param instanceof Date ? new Timestamp(((Date) param).getTime()) : param);
        }
    }
}

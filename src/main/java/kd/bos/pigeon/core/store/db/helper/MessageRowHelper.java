package kd.bos.pigeon.core.store.db.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;

/**
 * Row access shared by the general and the todo message tables, which have the same columns.
 */
class MessageRowHelper {

    /**
     * batchInsert's parameter order has to match this list, followed by fmsgdata, which is why it
     * uses 12 placeholders for these 11 columns plus the body.
     */
    private static final String COLUMNS = "fid, fvhost, fqueuename, fregion, fappid, finstanceid, fstatus, freconsumetime, fcreatetime, fupdatetime, fschtime";

    /**
     * Rows of the vhost with one of the statuses, of the queue unless it is null or "", and of
     * none of the ignored queues; due rows come first.
     */
    static <E extends QueueMessageEntity> List<E> queryList(String table, Supplier<E> supplier, boolean withMsgdata, String vhost,
                                                         int limit, String[] statuses, String queueName, Collection<String> ignoreQueueNames) {
        // With two statuses the clause reads fvhost = ? AND fstatus IN with two placeholders, and
        // the parameter list starts with the vhost, followed by both statuses.
        StringBuilder where = new StringBuilder("fvhost = ? AND fstatus IN (").append(PigeonDbHelper.placeholders(statuses.length)).append(")");
        List<Object> params = new ArrayList<>();
        params.add(vhost);
        params.addAll(Arrays.asList(statuses));
        // A null or empty queue name leaves out the filter, so all of the vhost's queues match.
        if (queueName != null && !queueName.isEmpty()) {
            where.append(" AND fqueuename = ?");
            params.add(queueName);
        }
        // A null or empty ignore list adds no NOT IN clause.
        if (ignoreQueueNames != null && !ignoreQueueNames.isEmpty()) {
            where.append(" AND fqueuename NOT IN (").append(PigeonDbHelper.placeholders(ignoreQueueNames.size())).append(")");
            params.addAll(ignoreQueueNames);
        }
        return queryList(table, supplier, withMsgdata, where.toString(), params, limit);
    }

    static <E extends QueueMessageEntity> List<E> queryList(String table, Supplier<E> supplier, boolean withMsgdata,
                                                         String where, List<Object> params, int limit) {
        // Rows are ordered by fschtime and then fid, so the earliest-due rows come first and the
        // id breaks ties; LIMIT takes the last parameter.
        String sql = "SELECT " + COLUMNS + (withMsgdata ? ", fmsgdata" : "") + " FROM " + table + " WHERE " + where
                + " ORDER BY fschtime, fid LIMIT ?";
        // This changes the caller's list, so a list reused across calls would collect one limit
        // per call; the first overload always passes a fresh list.
        params.add(limit);
        // The supplier runs once per row, so every returned entity is a separate object.
        return PigeonDbHelper.query(sql, rs -> map(rs, supplier.get(), withMsgdata), params);
    }

    static int deleteIdList(String table, List<Long> idList) {
        // The copy turns the List<Long> into the List<Object> that PigeonDbHelper.update takes.
        return PigeonDbHelper.update("DELETE FROM " + table + " WHERE fid IN (" + PigeonDbHelper.placeholders(idList.size()) + ")",
                new ArrayList<>(idList));
    }

    static void batchInsert(String table, List<? extends QueueMessageEntity> entityList) {
        List<List<Object>> paramsList = new ArrayList<>(entityList.size());
        for (QueueMessageEntity entity : entityList) {
            // fid is written too, so a row copied from one table to the other keeps its id.
            paramsList.add(Arrays.asList(entity.getId(), entity.getVhost(), entity.getQueueName(), entity.getRegion(), entity.getAppId(),
                    entity.getInstanceId(), entity.getStatus(), entity.getReConsumeTime(), entity.getCreateTime(), entity.getUpdateTime(),
                    entity.getSchTime(), entity.getMsgData()));
        }
        // All the rows are sent in one batch call.
        PigeonDbHelper.batchUpdate("INSERT INTO " + table + " (" + COLUMNS + ", fmsgdata) VALUES (" + PigeonDbHelper.placeholders(12) + ")", paramsList);
    }

    private static <E extends QueueMessageEntity> E map(ResultSet rs, E entity, boolean withMsgdata) throws SQLException {
        // JDBC's getLong returns 0 for an SQL NULL, and getInt for freconsumetime does the same.
        entity.setId(rs.getLong("fid"));
        entity.setVhost(rs.getString("fvhost"));
        entity.setQueueName(rs.getString("fqueuename"));
        entity.setRegion(rs.getString("fregion"));
        entity.setAppId(rs.getString("fappid"));
        entity.setInstanceId(rs.getString("finstanceid"));
        entity.setStatus(rs.getString("fstatus"));
        entity.setReConsumeTime(rs.getInt("freconsumetime"));
        entity.setCreateTime(rs.getTimestamp("fcreatetime"));
        entity.setUpdateTime(rs.getTimestamp("fupdatetime"));
        entity.setSchTime(rs.getTimestamp("fschtime"));
        // Reading fmsgdata when it was not selected would fail, so the flag has to match the
        // column list used in the query.
        if (withMsgdata) {
            entity.setMsgData(rs.getString("fmsgdata"));
        }
        return entity;
    }
}

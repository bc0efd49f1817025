/*
 * Reads and writes the general message table named by IStoreDbConfig. Generic select, delete and
 * insert are delegated to MessageRowHelper, and status changes run here through PigeonDbHelper. An
 * instance claims a message by moving it from READY or RETRY to RUNNING under its id. A failed
 * consume sets a new status and schedule time. An instance's RUNNING rows can be listed and turned
 * back to READY. Every update stamps fupdatetime with the current time.
 */
package kd.bos.pigeon.core.store.db.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.support.MessageStatus;

/**
 * The general message table.
 */
public class QueueMessageEntityHelper {

    public static List<QueueMessageEntity> queryList(String vhost, IStoreDbConfig storeDbConfig, int limit, String[] statuses) {
        // Defaults to every queue and no ignored queues.
        return queryList(vhost, storeDbConfig, limit, statuses, "", null);
    }

    /**
     * Without the body. queueName "" means every queue; ignoreQueueNames may be null.
     */
    public static List<QueueMessageEntity> queryList(String vhost, IStoreDbConfig storeDbConfig, int limit, String[] statuses,
                                                     String queueName, Collection<String> ignoreQueueNames) {
        // false asks MessageRowHelper to leave the body out.
        return MessageRowHelper.queryList(storeDbConfig.getQueueMessageTable(), QueueMessageEntity::new, false, vhost, limit, statuses, queueName, ignoreQueueNames);
    }

    public static List<QueueMessageEntity> queryListForMsgdata(String vhost, IStoreDbConfig storeDbConfig, int limit, String[] statuses,
                                                               String queueName, Collection<String> ignoreQueueNames) {
        // Same filters as queryList, but true also reads the body.
        return MessageRowHelper.queryList(storeDbConfig.getQueueMessageTable(), QueueMessageEntity::new, true, vhost, limit, statuses, queueName, ignoreQueueNames);
    }

    /**
     * With the body; null when the row is gone.
     */
    public static QueueMessageEntity queryById(IStoreDbConfig storeDbConfig, Long id) {
        // Matches by fid with a limit of 1, so at most one row comes back.
        List<QueueMessageEntity> list = MessageRowHelper.queryList(storeDbConfig.getQueueMessageTable(), QueueMessageEntity::new, true,
                "fid = ?", new ArrayList<>(List.of(id)), 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public static int deleteIdList(IStoreDbConfig storeDbConfig, List<Long> idList) {
        return MessageRowHelper.deleteIdList(storeDbConfig.getQueueMessageTable(), idList);
    }

    public static void batchInsert(IStoreDbConfig storeDbConfig, List<QueueMessageEntity> entityList) {
        MessageRowHelper.batchInsert(storeDbConfig.getQueueMessageTable(), entityList);
    }

    /**
     * Claims a READY or RETRY message for the instance; 0 when it is no longer due to anyone.
     */
    public static int updateRunning(IStoreDbConfig storeDbConfig, Long id, String instanceId) {
        // A compare-and-set: the status test in the WHERE means only the first of several
        // competing instances matches. For example, when two instances claim the same READY row,
        // one gets 1 and the other gets 0, because the row is already RUNNING. A row in FAILED or
        // RUNNING also gives 0.
        return PigeonDbHelper.update("UPDATE " + storeDbConfig.getQueueMessageTable()
                        + " SET fstatus = ?, finstanceid = ?, fupdatetime = ? WHERE fid = ? AND fstatus IN (?, ?)",
                Arrays.asList(MessageStatus.RUNNING.getDesc(), instanceId, new Date(), id, MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc()));
    }

    public static int updateConsumeFail(IStoreDbConfig storeDbConfig, Long id, String status, int reConsumeTime, Date schTime) {
        // Unconditional by id, unlike updateRunning. The caller picks the new status, retry count
        // and next schedule time.
        return PigeonDbHelper.update("UPDATE " + storeDbConfig.getQueueMessageTable()
                        + " SET fstatus = ?, freconsumetime = ?, fschtime = ?, fupdatetime = ? WHERE fid = ?",
                Arrays.asList(status, reConsumeTime, schTime, new Date(), id));
    }

    public static List<String> queryRunningInstanceIdList(String vhost, IStoreDbConfig storeDbConfig) {
        // DISTINCT lists each instance that holds RUNNING rows in the vhost once, however many
        // rows it holds.
        return PigeonDbHelper.query("SELECT DISTINCT finstanceid FROM " + storeDbConfig.getQueueMessageTable()
                        + " WHERE fvhost = ? AND fstatus = ?",
                rs -> rs.getString(1), Arrays.asList(vhost, MessageStatus.RUNNING.getDesc()));
    }

    /**
     * Makes the instance's RUNNING messages READY again.
     */
    public static int resetRunningStatus(String vhost, IStoreDbConfig storeDbConfig, String instanceId) {
        // Returns the number of rows turned back. Only rows still RUNNING under that instance id
        // change, so rows claimed since by another instance are left alone.
        return PigeonDbHelper.update("UPDATE " + storeDbConfig.getQueueMessageTable()
                        + " SET fstatus = ?, fupdatetime = ? WHERE fvhost = ? AND fstatus = ? AND finstanceid = ?",
                Arrays.asList(MessageStatus.READY.getDesc(), new Date(), vhost, MessageStatus.RUNNING.getDesc(), instanceId));
    }
}

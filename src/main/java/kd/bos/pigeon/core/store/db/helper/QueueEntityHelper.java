/*
 * Reads the queue rows of one vhost from the table named by the store config. Each row's columns
 * are mapped by position into a QueueEntity.
 */
package kd.bos.pigeon.core.store.db.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueEntity;

/**
 * The queue table.
 */
public class QueueEntityHelper {

    public static List<QueueEntity> queryList(String vhost, IStoreDbConfig storeDbConfig) {
        // The table name is concatenated because JDBC binds only values. The SELECT's column order
        // fixes the indexes 1 to 4 read below.
        return PigeonDbHelper.query("SELECT fvhost, frealname, fregion, fappid FROM " + storeDbConfig.getQueueTable() + " WHERE fvhost = ?", rs -> {
            QueueEntity queueEntity = new QueueEntity();
            queueEntity.setVhost(rs.getString(1));
            queueEntity.setRealName(rs.getString(2));
            queueEntity.setRegion(rs.getString(3));
            queueEntity.setAppId(rs.getString(4));
            return queueEntity;
        }, Arrays.asList(vhost));
    }
}

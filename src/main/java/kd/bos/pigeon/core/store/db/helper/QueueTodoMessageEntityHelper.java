package kd.bos.pigeon.core.store.db.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueTodoMessageEntity;

/**
 * The todo message table, which holds the messages of no-route queues.
 */
public class QueueTodoMessageEntityHelper {

    /**
     * Rows created before the given time, without the body.
     */
    public static List<QueueTodoMessageEntity> queryList(String vhost, IStoreDbConfig storeDbConfig, int limit, Date createdBefore) {
        // fcreatetime is compared strictly, so a row created exactly at createdBefore is excluded.
        // The vhost is matched along with the time.
        return MessageRowHelper.queryList(storeDbConfig.getQueueTodoMessageTable(), QueueTodoMessageEntity::new, false,
                "fvhost = ? AND fcreatetime < ?", new ArrayList<>(Arrays.asList(vhost, createdBefore)), limit);
    }

    public static List<QueueTodoMessageEntity> queryListForMsgdata(String vhost, IStoreDbConfig storeDbConfig, int limit, String[] statuses, String queueName) {
        // Reads the body. null passes no ignored queues, so only queueName narrows the queues.
        return MessageRowHelper.queryList(storeDbConfig.getQueueTodoMessageTable(), QueueTodoMessageEntity::new, true, vhost, limit, statuses, queueName, null);
    }

    /**
     * The queues that have todo messages.
     */
    public static Set<PigeonNoRouteQueueNameWrapper> queryDistanctQueueName(String vhost, IStoreDbConfig storeDbConfig) {
        // DISTINCT over fappid and fqueuename returns each pair once. Each wrapper carries the
        // config's bizType, so results from different configs can be told apart.
        return new HashSet<>(PigeonDbHelper.query("SELECT DISTINCT fappid, fqueuename FROM " + storeDbConfig.getQueueTodoMessageTable() + " WHERE fvhost = ?",
                rs -> new PigeonNoRouteQueueNameWrapper(storeDbConfig.bizType(), rs.getString(1), rs.getString(2)), Arrays.asList(vhost)));
    }

    public static int deleteIdList(IStoreDbConfig storeDbConfig, List<Long> idList) {
        return MessageRowHelper.deleteIdList(storeDbConfig.getQueueTodoMessageTable(), idList);
    }

    public static void batchInsert(IStoreDbConfig storeDbConfig, List<QueueTodoMessageEntity> entityList) {
        MessageRowHelper.batchInsert(storeDbConfig.getQueueTodoMessageTable(), entityList);
    }
}

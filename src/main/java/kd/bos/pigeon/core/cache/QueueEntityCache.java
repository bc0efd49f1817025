/*
 * Keeps a process-wide map from queue real name to queue entity, filled by querying each store
 * configuration that ServiceLoader finds, for the current vhost. Lookups read the map first and
 * reload everything on a miss, so queues created by other services show up without a restart.
 */
package kd.bos.pigeon.core.cache;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueEntity;
import kd.bos.pigeon.core.store.db.helper.QueueEntityHelper;

/**
 * <pre>
ClassName:QueueEntityCache
Function:写队列代理时的队列本地缓存类  主要作用是持有各队列的信息，避免用队列名频繁读数据库获取队列信息。
 * </pre>
 */
public class QueueEntityCache {
    private static final Log LOGGER = LogFactory.getLog(QueueEntityCache.class);
    /**
     * Shared by every tenant and account in the process. init only puts entries, overwriting one
     * with the same real name, and nothing here removes them.
     */
    private static final Map<String, QueueEntity> QUEUEREALNAME_ENTITY_MAP = new ConcurrentHashMap<>();

    public static void init(String tenantId, String accountId) {
        Iterator<IStoreDbConfig> configIter = ServiceLoader.load(IStoreDbConfig.class).iterator();
        while (configIter.hasNext()) {
            IStoreDbConfig tempStoreDbConfig = configIter.next();
            String bizType = tempStoreDbConfig.bizType();
            try {
                // If the query for one bizType throws, the error is logged and the loop moves on,
                // so the other configurations still load.
                List<QueueEntity> queueEntityList = QueueEntityHelper.queryList(PigeonmqFactory.getVhost(), tempStoreDbConfig);
                for (QueueEntity tempQueueEntity : queueEntityList) {
                    QUEUEREALNAME_ENTITY_MAP.put(tempQueueEntity.getRealName(), tempQueueEntity);
                }
                LOGGER.info("bizType:{},tenantId:{},accountId:{} queueEntityCache init success", bizType, tenantId, accountId);
            } catch (Exception e) {
                LOGGER.error("bizType:{},tenantId:{},accountId:{} queueEntityCache init fail", bizType, tenantId, accountId, e);
            }
        }
    }

    public static QueueEntity getQueueEntity(String tenantId, String accountId, String queueRealName) {
        QueueEntity queueEntity = QUEUEREALNAME_ENTITY_MAP.get(queueRealName);
        // Each miss triggers a full reload of every configuration. If the queue is still absent
        // after that, the method returns null.
        if (queueEntity == null) {
            //从配置库重新读一次，说明可能是别的服务新创建的队列，触发重新加载
            init(tenantId, accountId);
        }
        return QUEUEREALNAME_ENTITY_MAP.get(queueRealName);
    }

}

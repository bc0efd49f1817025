/*
 * Dispatches the backlog of a single queue in batches on a self-adjusting schedule. Each run
 * checks that some service holds the queue and refills a local cache of READY or RETRY messages
 * from the store when it is empty. It then takes as many cached messages as the holding services
 * can accept and dispatches the due ones, either by broadcast in fixed-size groups or as one
 * collection. With broadcast, the run interval shrinks after full success and grows after any
 * failure, with a smaller step once recent intervals settle. Route failures go through the
 * inherited counter, and the task unschedules itself and leaves the big-queue set when nothing due
 * is taken or no service holds the queue.
 */
package kd.bos.pigeon.core.task;

import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.sch.PigeonSchMgr;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.dispatch.support.DispatchJobResult;
import kd.bos.pigeon.dispatch.support.DispatchJobResultType;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

public class BigMessageTask extends AbstractDispatchMessageTask {

    private static final Log LOGGER = LogFactory.getLog(BigMessageTask.class);
    /**
     * 队列消息堆积比较大时，启用广播，具体配置详见：{@link #TASK_BIG_DISPATCH_BROADCAST_SIZE_VALUE}
     */
    private static final String TASK_BIG_DISPATCH_BROADCAST_ENABLE_KEY = "mq.pigeon.task.big.dispatch.broadcast.enable";
    /**
     * Read at class load and updated by the listener below; when false, dispatch uses a single
     * collection call and the interval is not adjusted.
     */
    private static boolean TASK_BIG_DISPATCH_BROADCAST_ENABLE_VALUE = true;

    /**
     * 大消息广播中，多少信息作为一批的阈值
     */
    private static final String TASK_BIG_DISPATCH_BROADCAST_SIZE_KEY = "mq.pigeon.task.big.dispatch.broadcast.size";
    /**
     * Group size passed to broadcastCollection; the listener below raises any value of zero or
     * less to 1.
     */
    private static int TASK_BIG_DISPATCH_BROADCAST_SIZE_VALUE = 999;

    /**
     * 大消息，缓存多少
     */
    private static final String TASK_BIG_CACHEMSG_SIZE_KEY = "mq.pigeon.task.big.cachemsg.size";
    /**
     * Maximum number of messages one store query loads into the cache.
     */
    private static int TASK_BIG_CACHEMSG_SIZE_VALUE = 1000;

    static {
        // Each setting is read once with its field default as fallback, then kept current by a
        // listener; the fields are static, so every instance shares them.
        TASK_BIG_DISPATCH_BROADCAST_ENABLE_VALUE = ConfigurationUtil.getBoolean(TASK_BIG_DISPATCH_BROADCAST_ENABLE_KEY, TASK_BIG_DISPATCH_BROADCAST_ENABLE_VALUE);
        ConfigurationUtil.observeChange(TASK_BIG_DISPATCH_BROADCAST_ENABLE_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                TASK_BIG_DISPATCH_BROADCAST_ENABLE_VALUE = Boolean.getBoolean(TASK_BIG_DISPATCH_BROADCAST_ENABLE_KEY);
            }
        });

        TASK_BIG_DISPATCH_BROADCAST_SIZE_VALUE = ConfigurationUtil.getInteger(TASK_BIG_DISPATCH_BROADCAST_SIZE_KEY, TASK_BIG_DISPATCH_BROADCAST_SIZE_VALUE);
        ConfigurationUtil.observeChange(TASK_BIG_DISPATCH_BROADCAST_SIZE_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                Integer tempBroadcastSize = Integer.getInteger(TASK_BIG_DISPATCH_BROADCAST_SIZE_KEY);
                // Values below 1 are clamped to 1 so a broadcast group always holds at least one
                // message.
                if (tempBroadcastSize <= 0) {
                    TASK_BIG_DISPATCH_BROADCAST_SIZE_VALUE = 1;
                } else {
                    TASK_BIG_DISPATCH_BROADCAST_SIZE_VALUE = tempBroadcastSize;
                }
            }
        });

        TASK_BIG_CACHEMSG_SIZE_VALUE = ConfigurationUtil.getInteger(TASK_BIG_CACHEMSG_SIZE_KEY, TASK_BIG_CACHEMSG_SIZE_VALUE);
        ConfigurationUtil.observeChange(TASK_BIG_CACHEMSG_SIZE_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                TASK_BIG_CACHEMSG_SIZE_VALUE = Integer.getInteger(TASK_BIG_CACHEMSG_SIZE_KEY);
            }
        });
    }

    /**
     * Messages loaded from the store but not yet dispatched; each run consumes its head, and it is
     * refilled only after being fully drained.
     */
    private List<QueueMessageEntity> cacheMsgList = new ArrayList<>(10);
    private final String queueName;

    /**
     * Run interval in ms, starting at 2000; changed by adjustInterval and applied through
     * setInterval at the end of each dispatching run.
     */
    private int currInterval = 2000;

    /**
     * Number of recent intervals sampled before deciding whether the interval has settled.
     */
    private final int stable_sample_threshold = 5;
    /**
     * Limit on the mean squared relative deviation of those samples from their average.
     */
    private final double stable_variance_threshold = 0.05;
    /**
     * Step in ms before settling; smooth_step applies once settled.
     */
    private final int aggressive_step = 100;
    private final int smooth_step = 50;
    // 趋势检测
    private final Deque<Integer> lastIntervals = new ArrayDeque<>();
    /**
     * Once set to true it is never reset for the life of the task.
     */
    private boolean inSmoothPhase = false; // 是否进入平滑调节阶段


    public BigMessageTask(String queueName) {
        this.queueName = queueName;
        // Applies the 2000 ms starting interval to the scheduler.
        setInterval(currInterval);
    }

    public String getQueueName() {
        return queueName;
    }

    @Override
    public void doRun() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(LocalDateTime.now() + " " + RequestContext.get().getAccountId() + " " + this.getClass().getSimpleName() + ".load");
        }
        IStoreDbConfig storeDbConfig = ServiceContext.getCurrent().getStoreDbConfig();
        // With no holding service the task backs off to the maximum interval and keeps its cache
        // for a later run.
        Set<ServiceInfo> queueServiceInfoSet = PigeonQueueManager.getQueueServiceInfoSet(queueName);
        if (CollectionUtils.isEmpty(queueServiceInfoSet)) {
            setInterval(PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_VALUE);
            return;
        }
        if (cacheMsgList.isEmpty()) {
            // Loads up to the cache-size setting of READY or RETRY messages of this queue in the
            // current vhost.
            cacheMsgList = QueueMessageEntityHelper.queryList(PigeonmqFactory.getVhost(), storeDbConfig, TASK_BIG_CACHEMSG_SIZE_VALUE, new String[]{MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc()}, queueName, null);
        }
        // E.g. 3 holding services with a waiting value of 20 allow 60 messages this run; with 45
        // cached, end is 45.
        int messageCountSize = getMessageCountSize(queueName, queueServiceInfoSet);
        // 当前服务器分派任务数据大小
        int end = Math.min(cacheMsgList.size(), messageCountSize);
        // The slice is copied before the view is cleared, because clearing the subList removes
        // those entries from the cache itself.
        List<QueueMessageEntity> entityList = new ArrayList<>(cacheMsgList.subList(0, end));
        cacheMsgList.subList(0, end).clear();
        // Messages not yet due are dropped here, though they were already removed from the cache
        // above.
        List<DispatchTaskDTO<PigeonMessageDTO>> dispatchTaskDTOList = filterAndconvertDTOList(entityList);
        if (dispatchTaskDTOList.isEmpty()) {
            // Nothing due in this slice: the task removes itself, and the callback drops the queue
            // from the scheduler context's big-queue set.
            PigeonSchMgr.getCurrent().removeTask(this, () -> PigeonSchMgr.getCurrent().getTaskContext().getBigQueueNameSet().remove(queueName));
            return;
        }
        DispatchJobResult<PigeonMessageDTO> jobResult;
        if (TASK_BIG_DISPATCH_BROADCAST_ENABLE_VALUE) {
            // 大消息表broadcast
            jobResult = ServiceContext.getCurrent().getDispatchDataStream().broadcastCollection(dispatchTaskDTOList, TASK_BIG_DISPATCH_BROADCAST_SIZE_VALUE);
            //校准时间间隔
            adjustInterval(jobResult);
        } else {
            // 大消息表collection
            jobResult = ServiceContext.getCurrent().getDispatchDataStream().collection(dispatchTaskDTOList);
        }
        // Only the route hook is called here, so filter and RPC failures get no handling from this
        // task.
        handleFailRoute(storeDbConfig, jobResult);
        // Without broadcast currInterval is unchanged and the previous value is reapplied.
        setInterval(currInterval);
        TaskContext taskContext = ServiceContext.getCurrent().getCurrTaskContext();
        if (taskContext != null) {
            // Re-checks the holding services after dispatch, only when a current task context
            // exists, and unschedules the task if none are left.
            if (CollectionUtils.isEmpty(PigeonQueueManager.getQueueServiceInfoSet(queueName))) {
                PigeonSchMgr.getCurrent().removeTask(this, () -> PigeonSchMgr.getCurrent().getTaskContext().getBigQueueNameSet().remove(queueName));
            }
        }
    }

    /**
     * 校准时间间隔
     * 渐进展缓：根据趋势调节步长
     * <p>
     * 全部成功时减少一个步长，下限为：{@link PigeonConstant#MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_VALUE}
     * <p>
     * 存在失败时增加一个步长，上限为：{@link PigeonConstant#MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_VALUE}
     */
    private void adjustInterval(DispatchJobResult<PigeonMessageDTO> jobResult) {
        //smoothPhase = true，则使用较小步长
        int step = inSmoothPhase ? smooth_step : aggressive_step;
        // E.g. before settling with currInterval 2000, full success gives 1900 and any failure
        // 2100, each clamped to the min and max constants.
        if (jobResult.getJobResultType() == DispatchJobResultType.ALL) {
            //所有均成功，间隔时间往下减
            currInterval = Math.max(PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_VALUE, currInterval - step);
        } else {
            //存在部分失败，间隔时间往上增加
            currInterval = Math.min(PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_VALUE, currInterval + step);
        }
        //记录时间间隔
        lastIntervals.addLast(currInterval);
        // Trims the window to the last five values.
        if (lastIntervals.size() > stable_sample_threshold) {
            lastIntervals.removeFirst();
        }
        // 非平稳状态下，trend相对稳定，且满足号最后的检查周期数量，防止抖动，在一旦进入平稳状态，不再变化
        if (!inSmoothPhase && lastIntervals.size() == stable_sample_threshold) {
            // Window average; orElse only covers an empty stream.
            double avg = lastIntervals.stream().mapToLong(Integer::intValue).average().orElse(currInterval);
            // Mean squared relative deviation; e.g. window 1900,1800,1900,2000,1900 averages 1900,
            // two deviations of about 0.0526 square to 0.00554 in total, divided by 5 gives about
            // 0.0011, under 0.05, so the smooth phase starts.
            double variance = lastIntervals.stream().mapToDouble(v -> Math.pow((v - avg) / avg, 2)).average().orElse(0);
            if (variance < stable_variance_threshold) {
                inSmoothPhase = true;
                LOGGER.info("{} run in smooth phase,currInterval:{}ms", queueName, currInterval);
            }
        }
    }

    /**
     * 获取本次任务需要获取所有服务实例的数据量：服务实例数乘以队列并发数对应的等待值
     */
    private int getMessageCountSize(String queueName, Set<ServiceInfo> queueServiceInfoSet) {
        int serviceInfoSize = 0;
        // Standalone mode counts as one service whatever the holding set contains.
        if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
            serviceInfoSize = 1;
        } else {
            serviceInfoSize = queueServiceInfoSet.size();
        }
        int queueConcurrency = getQueueConcurrency(queueName);
        int waitingValue = PigeonConsumerManager.getWaitingValue(queueConcurrency);
        // E.g. 2 services and a waiting value of 50 give 100 messages.
        return serviceInfoSize * waitingValue;
    }

    /**
     * 获取队列并发数
     */
    private int getQueueConcurrency(String queueName) {
        int queueDefConcurrency = PigeonQueueManager.getQueueConcurrency(queueName);
        // -1 means the local manager has no concurrency for the queue; one holding service is then
        // asked by RPC and a non-null answer is cached locally.
        if (queueDefConcurrency == -1) {
            ServiceInfo serviceInfo = getQueueServiceInfo(queueName);
            try {
                Object responseObject = EndPointInvokeServiceHelper.invoke(serviceInfo.getIp(), serviceInfo.getRpcPort(), "kd.bos.mq.pigeon.PigeonConsumerManager", "mserviceGetConcurrency", new Object[]{queueName});
                if (responseObject == null) {
                    // A null answer returns -1 unchanged.
                    return queueDefConcurrency;
                }
                // The remote method's result is cast to AtomicInteger and its value used.
                AtomicInteger atomicInteger = (AtomicInteger) responseObject;
                int defConcurrency = atomicInteger.get();
                PigeonQueueManager.cacheQueueConcurrency(queueName, defConcurrency);
                return defConcurrency;
            } catch (Exception e) {
                // A failed call is logged with the target instance id, and -1 is returned without
                // caching anything.
                LOGGER.error("getQueueDefConcurrencyError,targetInstanceId:{}", serviceInfo.getInstanceId(), e);
            }
            return queueDefConcurrency;
        }
        return queueDefConcurrency;
    }

    /**
     * 获取队列所在的一个服务实例
     */
    private ServiceInfo getQueueServiceInfo(String queueName) {
        ServiceInfo serviceInfo;
        if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
            serviceInfo = ServiceInfoManager.getCurrServiceInfo();
        } else {
            // Takes the first element of a copy of the set, in the set's iteration order; get(0)
            // throws IndexOutOfBoundsException if the set is empty.
            serviceInfo = new ArrayList<>(PigeonQueueManager.getQueueServiceInfoSet(queueName)).get(0);
        }
        return serviceInfo;
    }

    @Override
    public String getName() {
        // Includes the queue, e.g. BigMessageTask(orderQueue).
        return this.getClass().getSimpleName() + "(" + queueName + ")";
    }

}

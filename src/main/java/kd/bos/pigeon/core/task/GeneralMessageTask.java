/*
 * Polls the store database for READY and RETRY messages of ordinary queues and pushes them to the
 * dispatch stream, slowing down when nothing is found. doRun calls load only once the current time
 * is past scheduledTime. load asks loadMsg for work, lets each queue send at most 10 messages per
 * round, dispatches them, passes the outcome to the inherited handleDispatchResult, then drops
 * successful ids from the in-memory cache. loadMsg either reuses that cache or reloads from the
 * database. On a reload, cacheMsgListIfNecessary decides what to cache and may hand a queue that
 * keeps filling the cache to a separate big-queue loader, while notify can pull the next load
 * earlier.
 */
package kd.bos.pigeon.core.task;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import kd.bos.pigeon.dispatch.support.DispatchJobResult;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

public class GeneralMessageTask extends AbstractDispatchMessageTask {

    private static final Log LOGGER = LogFactory.getLog(GeneralMessageTask.class);

    private static final String TASK_GENERALMESSAGE_CACHEMSG_SIZE_KEY = "mq.pigeon.task.generalmessage.cachemsg.size";
    /**
     * Cache threshold, default 200: the cache is built only when at least this many messages
     * qualify, and loadMsg reuses it only while it still holds at least this many.
     */
    private static int TASK_GENERALMESSAGE_CACHEMSG_SIZE_VALUE = 200;
    static {
        TASK_GENERALMESSAGE_CACHEMSG_SIZE_VALUE = ConfigurationUtil.getInteger(TASK_GENERALMESSAGE_CACHEMSG_SIZE_KEY, TASK_GENERALMESSAGE_CACHEMSG_SIZE_VALUE);
        ConfigurationUtil.observeChange(TASK_GENERALMESSAGE_CACHEMSG_SIZE_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                TASK_GENERALMESSAGE_CACHEMSG_SIZE_VALUE = Integer.getInteger(TASK_GENERALMESSAGE_CACHEMSG_SIZE_KEY);
            }
        });
    }
    private static final String TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_KEY = "mq.pigeon.task.generalmessage.cachemsg.timeout";
    /**
     * Milliseconds, default 10000, with two uses: the maximum age of the cache before loadMsg
     * reloads from the database, and the look-ahead window, since only messages with schTime
     * before now plus this value are cached.
     */
    private static int TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_VALUE = 10000;
    static {
        TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_VALUE = ConfigurationUtil.getInteger(TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_KEY, TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_VALUE);
        ConfigurationUtil.observeChange(TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_VALUE = Integer.getInteger(TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_KEY);
            }
        });
    }
    private static final String TASK_GENERALMESSAGE_LOAD_SIZE_KEY = "mq.pigeon.task.generalmessage.load.size";
    /**
     * Row limit of each database query, default 500; a batch that comes back exactly this full
     * halves the run interval in load.
     */
    private static int TASK_GENERALMESSAGE_LOAD_SIZE_VALUE = 500;
    static {
        TASK_GENERALMESSAGE_LOAD_SIZE_VALUE = ConfigurationUtil.getInteger(TASK_GENERALMESSAGE_LOAD_SIZE_KEY, TASK_GENERALMESSAGE_LOAD_SIZE_VALUE);
        ConfigurationUtil.observeChange(TASK_GENERALMESSAGE_LOAD_SIZE_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                TASK_GENERALMESSAGE_LOAD_SIZE_VALUE = Integer.getInteger(TASK_GENERALMESSAGE_LOAD_SIZE_KEY);
            }
        });
    }

    /**
     * Earliest time doRun may load again; load pushes it 10 s ahead after a long empty streak, and
     * notify can only move it earlier, so it is volatile for doRun reading it outside notify's
     * lock.
     */
    private volatile long scheduledTime = System.currentTimeMillis();

    /**
     * Start time of the current run of empty loads, or -1 when the last load found messages.
     */
    private long emptyStart = -1L;
    /**
     * 最近一次加载消息时间
     */
    private long lastLoadMsgTime = -1L;
    /**
     * 缓存的消息列表
     */
    private List<QueueMessageEntity> cacheMsgList = null;

    /**
     * True when the previous loadMsg served from the cache; cacheMsgListIfNecessary reads it
     * before loadMsg resets it, so during a reload it describes the run just before.
     */
    private volatile boolean lastUseCacheMsgList = false;

    /**
     * 保存队列消息缓存的次数
     * 追踪之前是否有可能堆积到大队列的队列,每3次加入大队列追踪
     */
    private Map<String, AtomicInteger> queueName2cacheCountMap = new HashMap<>();

    public GeneralMessageTask() {
        setInterval(PigeonConstant.MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE);
    }

    @Override
    public void doRun() {
        long now = System.currentTimeMillis();
        // While scheduledTime lies in the future, runs are skipped entirely until that moment or
        // until notify pulls it earlier.
        if (now > scheduledTime) {
            load();
        }
    }

    private void load() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(LocalDateTime.now() + " " + RequestContext.get().getAccountId() + " " + this.getClass().getSimpleName() + ".load");
        }
        IStoreDbConfig storeDbConfig = ServiceContext.getCurrent().getStoreDbConfig();
        TaskContext taskContext = ServiceContext.getCurrent().getCurrTaskContext();
        //加载消息
        List<DispatchTaskDTO<PigeonMessageDTO>> dispatchTaskDTOList = loadMsg(storeDbConfig, taskContext);
        //如果没有加载到消息，降低加载频率
        if (dispatchTaskDTOList.isEmpty()) {
            // Example: empty loads at t=0 and t=4 s only record the streak start; an empty load at
            // t=12 s is more than 10 s after it, so loading pauses until t=22 s, and because the
            // start is not reset each further empty load pushes the pause again.
            if (emptyStart == -1L) {
                emptyStart = System.currentTimeMillis();
            } else {
                if (System.currentTimeMillis() - emptyStart > 10000L) {
                    scheduledTime = System.currentTimeMillis() + 10000L;
                }
            }
            return;
        }
        emptyStart = -1L;
        // A full batch (500 of 500) means more messages may be waiting, so polling runs at half
        // the configured interval; any smaller batch restores the normal interval.
        if (dispatchTaskDTOList.size() == TASK_GENERALMESSAGE_LOAD_SIZE_VALUE) {
            setInterval(PigeonConstant.MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE / 2);
        } else {
            setInterval(PigeonConstant.MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE);
        }
        //每个队列每次最多push 10条消息
        Map<String, AtomicInteger> queueMsgCount = new HashMap<>();
        List<DispatchTaskDTO<PigeonMessageDTO>> toDispatchList = new ArrayList<>();
        // Keeps list order and takes the first 10 per queue: a batch with 25 messages of queue A
        // and 3 of queue B dispatches 10 of A and all 3 of B, and the other 15 of A are left for
        // later rounds.
        for (DispatchTaskDTO<PigeonMessageDTO> tempDTO : dispatchTaskDTOList) {
            AtomicInteger count = queueMsgCount.computeIfAbsent(tempDTO.getQueueName(), (s) -> new AtomicInteger(0));
            int sent = count.incrementAndGet();
            if (sent <= 10) {
                toDispatchList.add(tempDTO);
            }
        }
        //推送执行
        DispatchJobResult<PigeonMessageDTO> jobResult = ServiceContext.getCurrent().getDispatchDataStream().collection(toDispatchList);
        //处理执行结果
        handleDispatchResult(storeDbConfig, jobResult);
        //移除成功的消息
        removeSuccessMsg(jobResult);
    }

    /**
     * 加载消息
     */
    private List<DispatchTaskDTO<PigeonMessageDTO>> loadMsg(IStoreDbConfig storeDbConfig, TaskContext taskContext) {
        // Read once so the reuse check and cacheMsgListIfNecessary compare against the same
        // threshold within one call.
        int cacheMsgSize = TASK_GENERALMESSAGE_CACHEMSG_SIZE_VALUE;
        List<QueueMessageEntity> entityList;
        //如果缓存满，并且没超时，并且队列状态没变，则从缓存里，不用从数据库重新加载
        if (cacheMsgList != null && cacheMsgList.size() >= cacheMsgSize && lastLoadMsgTime >= taskContext.getQueueStateChangeTime() && System.currentTimeMillis() - lastLoadMsgTime <= TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_VALUE) {
            // Reuse needs all four conditions: a cache exists, it still holds at least
            // cacheMsgSize entries (successful dispatches shrink it, so 200 cached with 5 sent
            // forces a reload), it was loaded no earlier than the last queue state change, and it
            // is at most the timeout old.
            entityList = cacheMsgList;
            //上次就一直在用这个
            lastUseCacheMsgList = true;
        } else {
            //重新加载
            List<String> ignoreQueueNameList = new ArrayList<>();
            // Queues served by the big-queue loader or marked no-route are excluded from the query
            // so this task does not dispatch their messages.
            if (!taskContext.getBigQueueNameSet().isEmpty()) {
                ignoreQueueNameList.addAll(taskContext.getBigQueueNameSet());
            }
            if (!taskContext.getNoRouteQueueNameSet().isEmpty()) {
                ignoreQueueNameList.addAll(taskContext.getNoRouteQueueNameSet());
            }
            entityList = QueueMessageEntityHelper.queryList(PigeonmqFactory.getVhost(), storeDbConfig, TASK_GENERALMESSAGE_LOAD_SIZE_VALUE,
                    new String[]{MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc()}, "", ignoreQueueNameList);
            // Recorded right after the query so the age and queue-state checks measure from this
            // load.
            lastLoadMsgTime = System.currentTimeMillis();

            // Cleared first so that, unless cacheMsgListIfNecessary installs a new list, the next
            // run goes back to the database.
            cacheMsgList = null;
            //如果允许内存队列，且消息数>=需缓存消息数
            if (ServiceContext.getCurrent().isEnableMemCacheQueue() && entityList.size() >= cacheMsgSize) {
                cacheMsgListIfNecessary(entityList, cacheMsgSize);
            }
            // Set only after caching so cacheMsgListIfNecessary still saw the previous run's
            // value.
            lastUseCacheMsgList = false;
        }

        return filterAndconvertDTOList(entityList);
    }

    /**
     * 找出缓存消息
     */
    private void cacheMsgListIfNecessary(List<QueueMessageEntity> entityList, int cacheMsgSize) {
        // Only messages due within the timeout window are cached, because loadMsg stops reusing
        // the cache once that much time has passed; per-queue counts of these messages drive the
        // big-queue detection below.
        List<QueueMessageEntity> cacheList = new ArrayList<>(entityList.size());
        long currentTimeMillis = System.currentTimeMillis();
        Map<String, AtomicInteger> queueCountMap = new HashMap<>();
        for (QueueMessageEntity tempMessageEntity : entityList) {
            //取缓存超时中的消息
            if (tempMessageEntity.getSchTime().getTime() < currentTimeMillis + TASK_GENERALMESSAGE_CACHEMSG_TIMEOUT_VALUE) {
                cacheList.add(tempMessageEntity);
                //队列中消息计数
                AtomicInteger count = queueCountMap.computeIfAbsent(tempMessageEntity.getQueueName(), (s) -> new AtomicInteger(0));
                count.incrementAndGet();
            }
        }
        //缓存数量还是要>=需要缓存的数量，不然这些消息直接从数据库加载，不用放内存了
        if (cacheList.size() >= cacheMsgSize) {
            //如果上次使用着缓存数据
            if (lastUseCacheMsgList) {
                //最大次数的队列
                String maxQueueName = "";
                // Strict > keeps the first queue met at the highest count, so ties go to whichever
                // entry the HashMap iterates first.
                int maxCount = 0;
                for (Map.Entry<String, AtomicInteger> entry : queueCountMap.entrySet()) {
                    if (entry.getValue().get() > maxCount) {
                        maxQueueName = entry.getKey();
                        maxCount = entry.getValue().get();
                    }
                }
                String finalMaxQueueName = maxQueueName;
                AtomicInteger lastCacheCount = queueName2cacheCountMap.get(finalMaxQueueName);
                // The map tracks one queue at a time: the queue leading now either continues its
                // streak or starts at 1, and every other entry is dropped.
                queueName2cacheCountMap.clear();
                if (lastCacheCount == null) {
                    queueName2cacheCountMap.put(finalMaxQueueName, new AtomicInteger(1));
                } else {
                    //上次有这个队列，那么这次消息堆积还达到这个上限了，那就可能是大队列了
                    int currCacheCount = lastCacheCount.incrementAndGet();
                    // The same queue leading three consecutive reloads that each follow a
                    // cache-served run counts 1, 2, 3 and is handed to the big-queue loader on the
                    // third; another queue leading, a run that did not use the cache, or too few
                    // cacheable messages clears the map and restarts at 1.
                    if (currCacheCount < 3) {
                        queueName2cacheCountMap.put(finalMaxQueueName, lastCacheCount);

                    } else {
                        // If the task context is missing or the queue is no-route, the queue is
                        // not promoted and the map stays empty, so its count starts again from 1.
                        TaskContext taskContext = ServiceContext.getCurrent().getCurrTaskContext();
                        if (taskContext != null &&
                                !taskContext.getNoRouteQueueNameSet().contains(finalMaxQueueName)) {
                            //加入大队列消息加载器
                            PigeonSchMgr.getCurrent().addBigMsgLoader(finalMaxQueueName);
                            LOGGER.info(RequestContext.get().getAccountId() + " start BigMessageTask,queue=" + finalMaxQueueName);
                            //当前消息里删除这个队列的消息
                            entityList.removeIf(e -> e.getQueueName().equals(finalMaxQueueName));
                            cacheList.removeIf(e -> e.getQueueName().equals(finalMaxQueueName));
                        }
                    }

                }
            } else {
                //如果上次不是使用缓存数据，那么重置队列加载计数
                queueName2cacheCountMap.clear();
            }
            // Installed even if removing the big queue dropped cacheList below cacheMsgSize; the
            // next loadMsg then reloads because its size check fails.
            cacheMsgList = cacheList;

        } else {
            //缓存数量不足需缓存的数量，不存在大队列，重置队列加载计数
            queueName2cacheCountMap.clear();
        }
    }

    /**
     * 移除成功的分发
     */
    private void removeSuccessMsg(DispatchJobResult<PigeonMessageDTO> jobResult) {
        //如果没有缓存列表
        if (cacheMsgList == null) {
            return;
        }
        // Removing successes keeps a later cache-served run from dispatching them again, while
        // failed messages stay cached.
        Set<Long> successIdSet = new HashSet<>();
        for (DispatchTaskResultVO<PigeonMessageDTO> resultVO : jobResult.getResultList()) {
            if (resultVO.isSuccess()) {
                successIdSet.add(resultVO.getDispatchTaskDTO().getId());
            }
        }
        if (!successIdSet.isEmpty()) {
            cacheMsgList.removeIf(msg -> successIdSet.contains(msg.getId()));
        }
    }


    /**
     * Only ever moves the next load earlier, for example cutting short a 10 s back-off; a time
     * later than the current one is ignored.
     */
    public synchronized void notify(long scheduledTime) {
        if (scheduledTime < this.scheduledTime) {
            this.scheduledTime = scheduledTime;
        }
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }
}

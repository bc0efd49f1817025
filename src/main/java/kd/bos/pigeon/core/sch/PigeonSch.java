/*
 * Runs delayed and periodic Task objects for one business type on a thread pool shared by every
 * scheduler of that type. submit wraps a task with its due time and RequestContext into an Item
 * and places it in one of 34 buckets: one for GeneralMessageTask, one for ClearMessageTask, and 32
 * shared by other tasks. A single dispatcher thread takes buckets from a DelayQueue in
 * trigger-time order, hands their due items to the pool, and re-queues each bucket with a new
 * trigger time. executeTask binds thread-local contexts, runs the task and, while its interval is
 * positive, submits it again.
 */
package kd.bos.pigeon.core.sch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.store.cache.PigeonCache;
import kd.bos.pigeon.core.task.ClearMessageTask;
import kd.bos.pigeon.core.task.GeneralMessageTask;
import kd.bos.pigeon.core.task.Task;

import org.jetbrains.annotations.NotNull;

/**
 * 调度器
 */
public class PigeonSch {

    private static final Log LOGGER = LogFactory.getLog(PigeonSch.class);
    /**
     * Keyed by "pigeon_sch_" plus the business type, so a pool is built once per type; a later
     * scheduler of the same type reuses it, together with the maxThreadCount given when it was
     * first built.
     */
    private final static Map<String, ExecutorService> biztype2threadPoolMap = new ConcurrentHashMap<>();
    private final ServiceContext serviceContext;
    private final PigeonCache cache;
    /**
     * Holds every bucket except the one the dispatcher is working on; its ordering relies on a
     * bucket's trigger time changing only while that bucket is out of the queue.
     */
    private final DelayQueue<Bucket> delayQueue = new DelayQueue<>();
    private Bucket generalMessageBucket;
    private Bucket clearMessageTaskBucket;
    /**
     * Number of buckets shared by tasks that are neither general-message nor clear-message tasks.
     */
    private final int bucketCount = 32;
    private final List<Bucket> bucketList = new ArrayList<>();
    private final int maxThreadCount;
    private final ExecutorService threadPool;
    private final PigeonSchMgr pigeonSchMgr;
    /**
     * Floor in milliseconds for any delay or repeat interval, so submit(task, 0) is due 10 ms
     * after the call.
     */
    private final int minScheduleInterval = 10;

    private final AtomicInteger roundRobinIdx = new AtomicInteger(0);
    /**
     * Read by the dispatcher loop on each pass; stop sets it and interrupts the thread so a
     * blocked take() returns.
     */
    private volatile boolean stopped = false;
    private Thread dispatcher;

    public PigeonSch(String bizType, int maxThreadCount, ServiceContext serviceContext, PigeonCache cache) {
        String name = "pigeon_sch_" + bizType;
        // SynchronousQueue buffers nothing: with 5 core threads and up to maxThreadCount, a
        // hand-off made while all threads are busy is refused by AbortPolicy with
        // RejectedExecutionException, which the dispatcher catches.
        biztype2threadPoolMap.computeIfAbsent(name, key -> new ThreadPoolExecutor(5, maxThreadCount, 60,
                TimeUnit.SECONDS, new SynchronousQueue<>(), new ThreadFactory() {

            private AtomicInteger atomicInteger = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, name + "-" + atomicInteger.incrementAndGet());
            }
        }, new ThreadPoolExecutor.AbortPolicy()));
        this.threadPool = biztype2threadPoolMap.get(name);
        this.maxThreadCount = maxThreadCount;
        this.serviceContext = serviceContext;
        this.cache = cache;
        this.pigeonSchMgr = new PigeonSchMgr(this, serviceContext);

        // Buckets must exist before the dispatcher starts, since the dispatch loop takes them from
        // the delay queue.
        initBucketList(bizType);
        startDispatcher(bizType);
    }

    private void initBucketList(String bizType) {
        String generalMsgBucketPrefix = "_generalMessageBucket_";
        // Both fixed buckets and all 32 shared buckets start with the construction time as trigger
        // time, so each is taken on the first dispatcher pass. The general bucket is then polled
        // at half the general-message interval.
        generalMessageBucket = new Bucket(bizType + generalMsgBucketPrefix, System.currentTimeMillis(), PigeonConstant.MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE / 2);
        delayQueue.offer(generalMessageBucket);

        String clearMessageTaskBucketPrefix = "_clearMessageTaskBucket";
        clearMessageTaskBucket = new Bucket(bizType + clearMessageTaskBucketPrefix, System.currentTimeMillis(), PigeonConstant.MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_VALUE);
        delayQueue.offer(clearMessageTaskBucket);

        for (int i = 0; i < bucketCount; i++) {
            // Shared buckets use the two-argument constructor, so their fixed interval is 0 and
            // they are re-polled every 10 ms.
            Bucket tempBucket = new Bucket(bizType + "_bucket_" + i, System.currentTimeMillis());
            bucketList.add(tempBucket);
            delayQueue.offer(tempBucket);
        }
    }

    /**
     * Uses the calling thread's RequestContext; e.g. milliseconds 3 becomes a 10 ms delay and
     * milliseconds 500 stays 500. Returns the absolute due time in epoch milliseconds.
     */
    public long submit(Task task, int milliseconds) {
        long delay = Math.max(milliseconds, minScheduleInterval);
        long scheduleTime = System.currentTimeMillis() + delay;
        return submit(task, RequestContext.get(), scheduleTime);
    }

    public long submit(Task task, RequestContext ctx,
                       long scheduleTime) {
        if (ctx == null) {
            throw new NullPointerException("ctx is null.");
        }
        if (task == null) {
            throw new NullPointerException("task is null.");
        }
        // Marks the task as scheduled before it is queued; executeTask clears the flag when the
        // task ends without a positive interval, and PigeonSchService tests it to avoid queuing a
        // task twice.
        task.setSchedule(true);
        Item item = new Item(task, scheduleTime, ctx);
        //generalMessage clearMessage分别放到对应的桶中
        if (task instanceof GeneralMessageTask) {
            generalMessageBucket.addItem(item);
        } else if (task instanceof ClearMessageTask) {
            clearMessageTaskBucket.addItem(item);
        } else {
            //被选中的桶
            Bucket bucket = chooseBucket();
            bucket.addItem(item);
        }
        return scheduleTime;
    }


    /**
     * About 80% of calls use the two-choice pick and the rest cycle through the 32 buckets in
     * turn; e.g. counter value 37 selects bucket 5.
     */
    private Bucket chooseBucket() {
        double random = ThreadLocalRandom.current().nextDouble();
        if (random < 0.8) {
            return chooseBucketP2C();
        } else {
            // floorMod 保证计数器溢出后下标仍非负
            int idx = Math.floorMod(roundRobinIdx.getAndIncrement(), bucketCount);
            return bucketList.get(idx);
        }
    }

    /**
     * Samples two buckets at random, possibly the same one, and keeps the one with fewer queued
     * plus running items; on a tie the first sample wins. E.g. A with 3 queued and 1 running
     * scores 4, B with 2 queued and 0 running scores 2, so B is chosen.
     */
    private Bucket chooseBucketP2C() {
        Bucket bucketA = bucketList.get(ThreadLocalRandom.current().nextInt(bucketCount));
        Bucket bucketB = bucketList.get(ThreadLocalRandom.current().nextInt(bucketCount));
        long scoreA = bucketA.queue.size() + bucketA.runningCount.get();
        long scoreB = bucketB.queue.size() + bucketB.runningCount.get();
        return scoreA <= scoreB ? bucketA : bucketB;
    }


    /**
     * Snapshot of queued items across the buckets currently in the delay queue; a bucket the
     * dispatcher has taken and not yet re-offered is absent, and items already handed to the pool
     * are not included.
     */
    public Item[] getQueue() {
        Bucket[] bucketArray = delayQueue.toArray(new Bucket[0]);
        List<Item> list = new ArrayList<>();
        for (Bucket bucket : bucketArray) {
            list.addAll(bucket.getQueue());
        }
        return list.toArray(new Item[0]);
    }

    /**
     * A single daemon thread serves all buckets. take() blocks until the bucket with the earliest
     * trigger time is due. Each bucket is re-offered after every pass, so the bucket set never
     * shrinks. Any Throwable is dropped so the loop keeps running until stop.
     */
    private void startDispatcher(String bizType) {
        dispatcher = new Thread(() -> {
            while (!stopped) {
                try {
                    Bucket bucket = delayQueue.take();
                    long now = System.currentTimeMillis();
                    // Items not yet due stay in the bucket for a later pass.
                    List<Item> dueItemList = bucket.drainDueItems(now);
                    if (!dueItemList.isEmpty()) {
                        for (Item item : dueItemList) {
                            try {
                                // Each due item becomes a separate pool job, so items from one
                                // bucket may run in parallel.
                                threadPool.submit(() -> executeTask(bucket, item));
                            } catch (RejectedExecutionException e) {
                                LOGGER.warn("submit task error,wait next schedule", e);
                                // 放回去，下次再跑
                                bucket.addItem(item);
                            }
                        }
                    }
                    // The trigger time is set before the bucket is re-offered so the DelayQueue
                    // orders it by the new value; items re-added after a refusal are already due
                    // and go out on this bucket's next pass.
                    bucket.refreshNextTriggerTime();
                    delayQueue.offer(bucket);
                } catch (Throwable ignored) {

                }
            }
        }, "pigeon_delay_dispatcher_" + bizType);
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    /**
     * Ends the dispatcher loop. Items left in the buckets are not run; the shared pool stays.
     */
    public void stop() {
        stopped = true;
        // The interrupt wakes a blocked take(); the exception is swallowed and the loop then sees
        // the flag and exits.
        dispatcher.interrupt();
    }

    /**
     * Runs on a pool thread. Pool threads are reused, so the service, scheduler and request
     * contexts are set again for each item. runningCount counts this item toward the bucket's load
     * score while it runs. On success or failure alike, a positive interval resubmits the task
     * with the same context at max(interval, 10) ms after the run ends, e.g. interval 1 gives 10
     * ms; otherwise the scheduled flag is cleared. A resubmitted shared task may land in a
     * different bucket.
     */
    private void executeTask(Bucket bucket, Item item) {
        try {
            // 存线程变量，便于task中直接获取
            ServiceContext.setCurrent(serviceContext);
            PigeonSchMgr.setCurrent(pigeonSchMgr);
            RequestContext.copyAndSet(item.ctx);
            RequestContextThreadBinder.bind(item.ctx);
            //运行runningtask+1
            bucket.runningCount.incrementAndGet();
            item.task.run();
        } catch (Throwable e) {
            LOGGER.error("{} run error", item.task.getName(), e);
            //桶任务运行结束runningTask-1
            bucket.runningCount.decrementAndGet();
            if (item.task.getInterval() > 0) {
                long next = Math.max(item.task.getInterval(), minScheduleInterval);
                long scheduleTime = System.currentTimeMillis() + next;
                item.task.setSchedule(true);
                submit(item.task, item.ctx, scheduleTime);
            } else {
                item.task.setSchedule(false);
            }
            return;
        }
        bucket.runningCount.decrementAndGet();
        if (item.task.getInterval() > 0) {
            long next = Math.max(item.task.getInterval(), minScheduleInterval);
            long scheduleTime = System.currentTimeMillis() + next;
            item.task.setSchedule(true);
            submit(item.task, item.ctx, scheduleTime);
        } else {
            item.task.setSchedule(false);
        }
    }

    /**
     * Removes only items still waiting in a bucket; an item already handed to the pool still runs,
     * and it resubmits itself unless its interval has been set to 0 first.
     */
    public void removeByAccountId(String accountId) {
        for (Bucket b : bucketList) {
            b.queue.removeIf(req -> Objects.equals(req.ctx.getAccountId(), accountId));
        }
        generalMessageBucket.queue.removeIf(req -> Objects.equals(req.ctx.getAccountId(), accountId));
        clearMessageTaskBucket.queue.removeIf(req -> Objects.equals(req.ctx.getAccountId(), accountId));
    }


    /**
     * Pairs a task with its absolute due time in epoch milliseconds and the RequestContext it runs
     * under; all three fields are final.
     */
    public static class Item implements Delayed {

        private final Task task;
        private final long scheduledTime;
        private final RequestContext ctx;

        private Item(Task task, long scheduledTime, RequestContext ctx) {
            this.task = task;
            this.scheduledTime = scheduledTime;
            this.ctx = ctx;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Negative once the due time has passed.
            long delay = scheduledTime - System.currentTimeMillis();
            return unit.convert(delay, TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(@NotNull Delayed o) {
            if (o instanceof Item) {
                // Orders by due time only; buckets scan their whole queue rather than relying on
                // this order.
                return Long.compare(this.scheduledTime, ((Item) o).scheduledTime);
            }
            return 0;
        }

        public Task getTask() {
            return task;
        }

        public long getScheduledTime() {
            return scheduledTime;
        }

        public RequestContext getRequestContext() {
            return ctx;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "task=" + task +
                    ", scheduledTime=" + scheduledTime +
                    '}';
        }
    }


    /**
     * A polled group of items with its own trigger time in the dispatcher's DelayQueue; queue size
     * plus runningCount gives its load for bucket choice.
     */
    static class Bucket implements Delayed {

        final String name;
        /**
         * FIFO and unordered by due time, so every pass scans all entries.
         */
        final Queue<Item> queue = new ConcurrentLinkedQueue<>();
        final AtomicInteger runningCount = new AtomicInteger(0);
        private volatile long nextTriggerTime;

        private final long fixedInterval; // 0=动态，>0=固定

        public Bucket(String name, long startTime) {
            this(name, startTime, 0);
        }

        public Bucket(String name, long startTime, long fixedInterval) {
            this.name = name;
            this.nextTriggerTime = startTime;
            this.fixedInterval = fixedInterval;
        }

        void addItem(Item item) {
            queue.offer(item);
        }

        /**
         * Removes and returns every item due at or before now. The ConcurrentLinkedQueue iterator
         * tolerates concurrent adds, so an item submitted during the scan may be picked up now or
         * on the next pass.
         */
        List<Item> drainDueItems(long now) {
            List<Item> list = new ArrayList<>();
            Iterator<Item> it = queue.iterator();
            while (it.hasNext()) {
                Item i = it.next();
                if (i.scheduledTime <= now) {
                    list.add(i);
                    it.remove();
                }
            }
            return list;
        }

        /**
         * Measured from the end of a pass, not from the previous trigger time, so time spent
         * dispatching pushes the next poll later.
         */
        void refreshNextTriggerTime() {
            if (fixedInterval > 0) {
                nextTriggerTime = System.currentTimeMillis() + fixedInterval;
            } else {
                // 动态：10 ms 后再来
                nextTriggerTime = System.currentTimeMillis() + 10;
            }
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(nextTriggerTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(@NotNull Delayed o) {
            // Compares trigger times; only Bucket objects are placed in the delay queue.
            return Long.compare(this.nextTriggerTime, ((Bucket) o).nextTriggerTime);
        }

        public Queue<Item> getQueue() {
            return queue;
        }
    }
}

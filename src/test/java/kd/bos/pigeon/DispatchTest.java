/*
 * Integration test that boots the host services and the elector in-process and waits until this
 * instance is master with both accounts running. It then produces messages through TestSupport and
 * checks the timing recorded by the registered consumers. Each consumer appends one timestamp per
 * message to consumed, keyed by queue. count and firstRound derive totals and first-round sizes
 * from those timestamps. All tests share that map and the scheduler, so each uses its own queue
 * names; only the first and the last test have a fixed order.
 */
package kd.bos.pigeon;

import static kd.bos.pigeon.TestSupport.messages;
import static kd.bos.pigeon.TestSupport.produce;
import static kd.bos.pigeon.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.SysServiceLayerManager;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.pigeon.core.sch.PigeonSch;
import kd.bos.pigeon.core.sch.PigeonSchService;
import kd.bos.pigeon.core.store.db.helper.PigeonDbHelper;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.core.task.BigMessageTask;
import kd.bos.pigeon.elect.Elector;
import kd.bos.pigeon.elect.ElectorManager;
import kd.bos.util.ConfigurationUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Dispatch on one instance started as its host starts it, with accounts a1 and a2. a2 stays idle
 * until the last test, which needs its loading backed off.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DispatchTest {

    /**
     * Changed at run time by loadSizeSettingTakesEffectAtRunTime and restored afterwards to its
     * startup value of 30.
     */
    private static final String LOAD_SIZE = "mq.pigeon.task.generalmessage.load.size";

    /**
     * Per queue, the times of consumption; consumer threads append to these lists while the test
     * thread reads them.
     */
    private static final Map<String, List<Long>> consumed = new ConcurrentHashMap<>();

    /**
     * Volatile so the test thread's switch reaches the consumer threads; while it is true, each
     * consumption parks for 500 ms.
     */
    private static volatile boolean slow;

    /**
     * The moment setup finished; the idle test times its 11.5 s wait from here.
     */
    private static long started;

    @BeforeAll
    static void start() throws Exception {
        // Set before any service starts: two accounts of tenant t1, a cache of 20, loads of 30,
        // and big-message interval bounds of 1950 to 2000 ms.
        System.setProperty("host.accounts", "t1:a1,t1:a2");
        System.setProperty("mq.pigeon.task.generalmessage.cachemsg.size", "20");
        System.setProperty(LOAD_SIZE, "30");
        System.setProperty("mq.pigeon.task.bigmessage.min.interval", "1950");
        System.setProperty("mq.pigeon.task.bigmessage.max.interval", "2000");
        for (Service service : SysServiceLayerManager.loadService()) {
            service.start();
        }
        Elector.start();
        // Waits up to 10 s until this instance is master and both accounts are running.
        waitUntil(() -> ElectorManager.isMasterNode() && sch().getRunningAccountIdList().size() == 2, 10000);
        started = System.currentTimeMillis();
    }

    @Test
    @Order(1)
    void startsSourceTablesAndTasksForEachAccount() throws Exception {
        List<String> accounts = new ArrayList<>(sch().getRunningAccountIdList());
        // Sorted so that the order in which accounts run does not matter to the comparison.
        Collections.sort(accounts);
        assertEquals(List.of("a1", "a2"), accounts);
        Set<String> expected = new HashSet<>();
        for (String account : accounts) {
            // Switches the request context to the account so that getConnection below reaches that
            // account's tables.
            PigeonRequestContextUtil.createDbRequestContext("t1", account);
            try (Connection connection = PigeonDbHelper.getConnection()) {
                for (String table : new String[]{"t_pigeon_queue", "t_pigeon_queue_message", "t_pigeon_queue_todo_message"}) {
                    // A missing table makes executeQuery throw, which fails the test.
                    connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + table).close();
                }
            }
            for (String task : new String[]{"GeneralMessageTask", "ClearMessageTask", "ErrorStatusResetMessageTask"}) {
                expected.add(account + ":" + task);
            }
        }
        Set<String> seen = new HashSet<>();
        // seen keeps growing across polls, so a task counts once it has been seen even if a later
        // poll misses it.
        waitUntil(() -> {
            for (PigeonSch.Item item : sch().getPigeonSch().getQueue()) {
                seen.add(item.getRequestContext().getAccountId() + ":" + item.getTask().getClass().getSimpleName());
            }
            return seen.equals(expected);
        }, 5000);
    }

    @Test
    void dueMessagesReachConsumerTenPerQueuePerRound() throws Exception {
        consumer("one.q", 2);
        consumer("batch.q", 20);
        send("a1", "one.q", 1);
        waitUntil(() -> count("one.q") == 1 && messages("a1").stream().noneMatch(m -> m.getQueueName().equals("one.q")), 5000);
        // A RETRY row that is due now is dispatched like a READY one.
        produce("a1", "one.q", "RETRY", System.currentTimeMillis());
        waitUntil(() -> count("one.q") == 2, 5000);

        // Due in 60 s, so it must stay unconsumed and READY for the whole test.
        long future = produce("a1", "one.q", "READY", System.currentTimeMillis() + 60000);
        send("a1", "batch.q", 15);
        waitUntil(() -> count("batch.q") == 15, 10000);
        // 15 messages are due, but the first round carries only 10.
        assertEquals(10, firstRound("batch.q"));
        // Still 2: the future message was not consumed.
        assertEquals(2, count("one.q"));
        assertTrue(messages("a1").stream().anyMatch(m -> m.getId() == future && m.getStatus().equals("READY")));
    }

    @Test
    void loadSizeSettingTakesEffectAtRunTime() throws Exception {
        consumer("size.q", 20);
        // From now on, the 12 messages are loaded 4 at a time.
        ConfigurationUtil.setProperty(LOAD_SIZE, "4");
        try {
            send("a1", "size.q", 12);
            waitUntil(() -> count("size.q") == 12, 10000);
            assertEquals(4, firstRound("size.q"));
            // full loads halve the 200 ms interval; the empty loads since leave it
            assertEquals(100, sch().getServiceContext().getTaskContexts().get("a1").getGeneralMsgTask().getInterval());
        } finally {
            // Restored even on failure, so later tests get loads of 30 again.
            ConfigurationUtil.setProperty(LOAD_SIZE, "30");
        }
    }

    @Test
    void backlogGoesToBigMessageTaskUntilDrained() throws Exception {
        // 200 messages at 10 threads form a backlog large enough for a BigMessageTask to take the
        // queue.
        consumer("big.q", 10);
        send("a1", "big.q", 200);
        BigMessageTask task = bigTask("big.q");
        waitUntil(() -> count("big.q") == 200 && task.getInterval() == 0, 20000);
        // Once drained, the task is no longer in the scheduler queue.
        assertNull(findBig("big.q"));
        send("a1", "big.q", 1);
        // A new message still arrives, through the general task.
        waitUntil(() -> count("big.q") == 201, 5000);
    }

    @Test
    void backlogLeadingTwoCacheRebuildsStaysWithGeneralTask() throws Exception {
        // 70 messages, 10 a round, loads of 30 kept while 20 are left: rebuilds led by the queue
        // after a cached round are the 3rd and 5th rounds only; the 7th loads 10
        consumer("mid.q", 10);
        send("a1", "mid.q", 70);
        AtomicBoolean big = new AtomicBoolean();
        waitUntil(() -> {
            // Latches to true on the first poll that finds a big task and never resets.
            big.compareAndSet(false, findBig("mid.q") != null);
            return count("mid.q") == 70;
        }, 10000);
        assertFalse(big.get());
    }

    @Test
    void bigMessageTaskIntervalFollowsDispatchResult() throws Exception {
        consumer("slow.q", 1);
        send("a1", "slow.q", 100);
        BigMessageTask task = bigTask("slow.q");
        // Switched on only after the task exists, so the consumer parks only from then on.
        slow = true;
        try {
            // all 10 taken: one step (100 ms) down from 2000, held at the minimum 1950
            waitUntil(() -> task.getInterval() != 2000, 5000);
            assertEquals(1950, task.getInterval());
            // the busy consumer refuses some: one step up, held at the maximum 2000
            waitUntil(() -> task.getInterval() != 1950, 5000);
            assertEquals(2000, task.getInterval());
        } finally {
            // Reset in finally so that no other test's consumer parks.
            slow = false;
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void idleLoadingBacksOffUntilNotified() throws Exception {
        consumer("idle.q", 2);
        // Sleeps until 11.5 s after setup; when earlier tests took longer, the negative remainder
        // is clamped to 0.
        Thread.sleep(Math.max(0, started + 11500 - System.currentTimeMillis()));
        // a2 has loaded nothing for over 10 s: the load this wakes pushes the next one 10 s ahead
        TestSupport.useAccount("a2");
        sch().notifyToLoadMsg();
        Thread.sleep(1000);
        produce("a2", "idle.q", "READY", System.currentTimeMillis());
        Thread.sleep(3000);
        // 3 s falls well inside the 10 s push, so the message produced after the woken load sits
        // unloaded.
        assertEquals(0, count("idle.q"));
        // An explicit wake-up loads it despite the back-off.
        sch().notifyToLoadMsg();
        waitUntil(() -> count("idle.q") == 1, 4000);
        // a load that found messages ends the back-off: the empty loads since don't push
        Thread.sleep(1000);
        produce("a2", "idle.q", "READY", System.currentTimeMillis());
        // Consumed within 3 s without any wake-up.
        waitUntil(() -> count("idle.q") == 2, 3000);
    }

    private static PigeonSchService sch() {
        return PigeonSchService.get("mq");
    }

    private static void consumer(String queue, int concurrency) {
        PigeonConsumerManager.registerConsumer(queue, concurrency, body -> {
            // computeIfAbsent creates each queue's list once, atomically, even when consumer
            // threads race on the first message.
            consumed.computeIfAbsent(queue, key -> new CopyOnWriteArrayList<>()).add(System.currentTimeMillis());
            if (slow) {
                LockSupport.parkNanos(500_000_000L);
            }
        });
    }

    /**
     * Produces n READY messages of the queue, makes them due at once (no round sees a part) and
     * wakes loading as a producer does.
     */
    private static void send(String account, String queue, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            produce(account, queue, "READY", System.currentTimeMillis() + 60000);
        }
        try (Connection connection = PigeonDbHelper.getConnection(); PreparedStatement ps = connection.prepareStatement(
                "UPDATE t_pigeon_queue_message SET fschtime = ? WHERE fqueuename = ?")) {
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            ps.setString(2, queue);
            ps.executeUpdate();
        }
        sch().notifyToLoadMsg();
    }

    private static int count(String queue) {
        // Returns 0 for a queue that has consumed nothing.
        return consumed.getOrDefault(queue, List.of()).size();
    }

    /**
     * Messages consumed before the first pause of 50 ms: one round, as a round hands its messages
     * on at once and the next starts at least 100 ms after it ends.
     */
    private static long firstRound(String queue) {
        // Copied and sorted, since consumer threads may record their times out of order.
        List<Long> times = new ArrayList<>(consumed.get(queue));
        Collections.sort(times);
        int count = 1;
        // Example: times 0, 5, 12 and 300 give 3, because the gap 12 to 300 is the first one of 50
        // ms or more.
        while (count < times.size() && times.get(count) - times.get(count - 1) < 50) {
            count++;
        }
        return count;
    }

    private static BigMessageTask bigTask(String queue) throws InterruptedException {
        AtomicReference<BigMessageTask> found = new AtomicReference<>();
        waitUntil(() -> {
            found.set(findBig(queue));
            return found.get() != null;
        }, 15000);
        return found.get();
    }

    private static BigMessageTask findBig(String queue) {
        for (PigeonSch.Item item : sch().getPigeonSch().getQueue()) {
            // Pattern-matching instanceof binds task only when the item's task is a
            // BigMessageTask.
            if (item.getTask() instanceof BigMessageTask task && task.getQueueName().equals(queue)) {
                return task;
            }
        }
        return null;
    }
}

package kd.bos.pigeon;

import static kd.bos.pigeon.TestSupport.ALL_STATUSES;
import static kd.bos.pigeon.TestSupport.config;
import static kd.bos.pigeon.TestSupport.messages;
import static kd.bos.pigeon.TestSupport.produce;
import static kd.bos.pigeon.TestSupport.useAccount;
import static kd.bos.pigeon.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.SysServiceLayerManager;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.sch.PigeonSchService;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.PigeonDbHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTodoMessageEntityHelper;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.core.task.GeneralMessageTask;
import kd.bos.pigeon.dispatch.source.DispatchDataStream;
import kd.bos.pigeon.dispatch.source.PigeonDispatchDataStream;
import kd.bos.pigeon.dispatch.support.DispatchExecutionEnvironmentManager;
import kd.bos.pigeon.dispatch.support.DispatchJobResult;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.pigeon.elect.Elector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One instance started as its host starts it, dispatching accounts a1, a2, a4 and a5 (a3 and a6
 * are started by the tests): routing failures, the todo table, consuming, clearing, resetting and
 * stopping an account.
 */
public class RouteAndConsumeTest {

    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Per queue, the dispatch rounds that carried it (see countRounds).
     */
    private static final Map<String, Integer> rounds = new ConcurrentHashMap<>();

    /**
     * Bodies of consumed messages, appended by consumer threads of every test.
     */
    private static final List<String> consumed = new CopyOnWriteArrayList<>();

    /**
     * The stop test waits until 12 s past this moment.
     */
    private static long startTime;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("host.accounts", "t1:a1,t1:a2,t1:a3,t1:a4,t1:a5,t1:a6");
        // Only these four are elected, so a3 and a6 run only when runEnv adds them.
        System.setProperty("mq.pigeon.elector.white.accountids", "a1,a2,a4,a5");
        for (Service service : SysServiceLayerManager.loadService()) {
            service.start();
        }
        Elector.start();
        waitUntil(() -> sch().getRunningAccountIdList().size() == 4, 10000);
        startTime = System.currentTimeMillis();
    }

    @Test
    void noRouteQueueWaitsInTodoUntilItsConsumerComes() throws Exception {
        // Installed before sending, so counting starts at this point.
        countRounds();
        // q5 has no instance at all, nc one that announced it without a consumer
        PigeonQueueManager.mserviceCacheQueueName("nc", ServiceInfoManager.getCurrServiceInfo());
        // The expected bodies take the form body-<id>, which every assertion on consumed relies
        // on.
        List<String> bodies = List.of("body-" + send("a1", "q5"), "body-" + send("a1", "q5"));
        send("a1", "nc");
        waitUntil(() -> todo("a1", "q5").size() == 2 && todo("a1", "nc").size() == 1
                && rows("a1", "q5").isEmpty() && rows("a1", "nc").isEmpty(), 10000);
        // marked on the 10th round that failed to route it, however many of its messages failed
        assertEquals(10, rounds.get("q5"));
        assertEquals(10, rounds.get("nc"));
        // every account of the instance hears of the mark
        assertTrue(marked("a1", "q5") && marked("a2", "q5") && marked("a1", "nc"));

        PigeonConsumerManager.registerConsumer("q5", 2, consumed::add);
        waitUntil(() -> consumed.containsAll(bodies) && rows("a1", "q5").isEmpty() && todo("a1", "q5").isEmpty()
                && !marked("a1", "q5") && !marked("a2", "q5"), 10000);
        assertTrue(marked("a1", "nc") && todo("a1", "nc").size() == 1);
    }

    @Test
    void fullConsumerAndFailedCallsLeaveMessagesDue() throws Exception {
        countRounds();
        // "rpc" is announced by an instance that doesn't answer; "full" has one thread, and
        // 1 + getWaitingValue(1) = 11 places, all taken
        PigeonQueueManager.mserviceCacheQueueName("rpc", new ServiceInfo("gone", "127.0.0.1", 1, new String[]{"pigeon"}));
        // Holds full's single thread until release, so its places fill up and later messages are
        // refused.
        CountDownLatch release = new CountDownLatch(1);
        PigeonConsumerManager.registerConsumer("full", 1, body -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            consumed.add(body);
        });
        long rpcId = send("a1", "rpc");
        List<String> bodies = new ArrayList<>();
        // 13 messages: 11 take every place and 2 are refused.
        for (int i = 0; i < 13; i++) {
            bodies.add("body-" + send("a1", "full"));
        }
        // more than 10 failing rounds each, but refusals (FILTER) and failed calls (RPC) don't count
        waitUntil(() -> rounds.getOrDefault("rpc", 0) > 11 && rounds.getOrDefault("full", 0) > 12, 10000);
        assertFalse(marked("a1", "rpc") || marked("a1", "full"));
        assertTrue(todo("a1", "rpc").isEmpty() && todo("a1", "full").isEmpty());
        // The message whose call failed stays READY.
        assertEquals("READY", rows("a1", "rpc").get(0).getStatus());
        // the taken ones run on this instance, the refused ones stay due
        List<String> full = rows("a1", "full").stream().map(m -> m.getStatus() + "@" + m.getInstanceId()).sorted().collect(Collectors.toList());
        assertEquals(2, full.stream().filter("READY@null"::equals).count());
        assertEquals(11, full.stream().filter("RUNNING@node1"::equals).count());
        assertEquals(13, full.size());

        // Frees the thread, so the held and the refused messages all drain.
        release.countDown();
        waitUntil(() -> consumed.containsAll(bodies) && rows("a1", "full").isEmpty(), 10000);
        // Deleted by hand, so later rounds stop trying to route it.
        sql("a1", "DELETE FROM " + config().getQueueMessageTable() + " WHERE fid = ?", rpcId);
    }

    @Test
    void failingConsumerRetriesLaterThenFails() throws Exception {
        List<Long> calls = new CopyOnWriteArrayList<>();
        PigeonConsumerManager.registerConsumer("r7", 1, body -> {
            calls.add(System.currentTimeMillis());
            throw new IllegalStateException("cannot take " + body);
        });
        long id = send("a1", "r7");
        // After the first failure the row turns RETRY with a reconsume count of 1.
        waitUntil(() -> row("a1", id) != null && "RETRY".equals(row("a1", id).getStatus()), 10000);
        QueueMessageEntity retry = row("a1", id);
        assertEquals(1, retry.getReConsumeTime());
        // 150 leaves 50 ms of slack under the 200 ms interval.
        assertTrue(retry.getSchTime().getTime() >= calls.get(0) + 150, "retry interval 200 ms");
        // three retries, then FAILED, which the clear task deletes
        waitUntil(() -> calls.size() == 4 && row("a1", id) == null, 10000);
    }

    @Test
    void sourceStartBringsTodoQueuesBack() throws Exception {
        // Consumers exist for all three queues, so only app routing decides what comes back.
        for (String queue : List.of("s6", "crm.s6", "t6")) {
            PigeonConsumerManager.registerConsumer(queue, 1, consumed::add);
        }
        // apps not split: every todo queue comes back, whatever its app
        List<String> bodies = List.of("body-" + toTodo("a3", "s6", 0), "body-" + toTodo("a3", "crm.s6", 0));
        // Starting a3 through runEnv starts its source.
        runEnv("a3", null);
        waitUntil(() -> consumed.containsAll(bodies) && todo("a3", "").isEmpty(), 10000);

        // apps split: only the queues of an app this instance deploys (pigeon); the others stay marked
        long t6 = toTodo("a6", "t6", 0);
        long crm = toTodo("a6", "crm.t6", 0);
        // A global property, set only around this runEnv and cleared in finally so that other
        // tests see apps unsplit.
        System.setProperty("host.app.split", "true");
        try {
            runEnv("a6", null);
        } finally {
            System.clearProperty("host.app.split");
        }
        waitUntil(() -> consumed.contains("body-" + t6), 10000);
        assertEquals(List.of(crm), todo("a6", "").stream().map(QueueMessageEntity::getId).collect(Collectors.toList()));
        assertTrue(marked("a6", "crm.t6"));
    }

    @Test
    void clearDeletesFailedAndDayOldTodoRowsOnly() throws Exception {
        for (String status : ALL_STATUSES) {
            // A row of every status, due a day ahead so that dispatch leaves them alone.
            produce("a2", "c8", status, System.currentTimeMillis() + DAY);
        }
        // 25 hours old, past the one-day cutoff.
        toTodo("a2", "c8", DAY + 3600000);
        // 23 hours old, inside the cutoff, so it must survive.
        long recent = toTodo("a2", "c8", DAY - 3600000);
        waitUntil(() -> rows("a2", "c8").stream().map(QueueMessageEntity::getStatus).sorted().collect(Collectors.toList())
                .equals(List.of("READY", "RETRY", "RUNNING"))
                && todo("a2", "c8").stream().map(QueueMessageEntity::getId).collect(Collectors.toList()).equals(List.of(recent)), 10000);
    }

    @Test
    void runningRowsOfDeadInstanceBecomeDue() throws Exception {
        PigeonConsumerManager.registerConsumer("r9", 1, consumed::add);
        long dead = produce("a1", "r9", "RUNNING", System.currentTimeMillis());
        long alive = produce("a1", "r9", "RUNNING", System.currentTimeMillis());
        String update = "UPDATE " + config().getQueueMessageTable() + " SET finstanceid = ? WHERE fid = ?";
        // node9 runs no instance here, while node1 is taken as this instance.
        sql("a1", update, "node9", dead);
        sql("a1", update, "node1", alive);
        // due again (READY) and so consumed, unless the general task backs off
        waitUntil(() -> consumed.contains("body-" + dead) || "READY".equals(row("a1", dead).getStatus()), 10000);
        // The live instance's row is left alone.
        assertEquals("RUNNING", row("a1", alive).getStatus());
        assertFalse(consumed.contains("body-" + alive));
    }

    @Test
    void stoppedAccountIsNoLongerLoadedWhileOthersAreWoken() throws Exception {
        // a5 has loaded nothing for over 10 s, so it loads again only when woken
        waitUntil(() -> System.currentTimeMillis() > startTime + 12000, 20000);
        PigeonConsumerManager.registerConsumer("q10", 2, consumed::add);
        // Runs the environment without a4, which stops it.
        runEnv(null, "a4");
        assertFalse(sch().getRunningAccountIdList().contains("a4"));

        long stopped = send("a4", "q10");
        // The same queue on a5, which has been idle long enough to load only when woken.
        long woken = send("a5", "q10");
        waitUntil(() -> consumed.contains("body-" + woken), 3000);
        // Gives a4's message an extra second to arrive if it were still being loaded.
        Thread.sleep(1000);
        assertFalse(consumed.contains("body-" + stopped));
        assertEquals("READY", row("a4", stopped).getStatus());
        // No GeneralMessageTask for a4 remains in the scheduler queue.
        assertTrue(Arrays.stream(sch().getPigeonSch().getQueue()).noneMatch(item -> item.getTask() instanceof GeneralMessageTask
                && item.getRequestContext().getAccountId().equals("a4")));
    }

    /**
     * Produces a due message as a producer does: the row, then a wake-up of the account's loading.
     */
    private static long send(String accountId, String queueName) throws Exception {
        long id = produce(accountId, queueName, "READY", System.currentTimeMillis());
        sch().notifyToLoadMsg();
        return id;
    }

    private static PigeonSchService sch() {
        return PigeonSchService.get("mq");
    }

    private static boolean marked(String accountId, String queueName) {
        return sch().getServiceContext().getTaskContexts().get(accountId).getNoRouteQueueNameSet().contains(queueName);
    }

    private static List<QueueMessageEntity> rows(String accountId, String queueName) {
        return messages(accountId).stream().filter(m -> m.getQueueName().equals(queueName)).collect(Collectors.toList());
    }

    private static QueueMessageEntity row(String accountId, long id) {
        return messages(accountId).stream().filter(m -> m.getId() == id).findFirst().orElse(null);
    }

    /**
     * The account's todo rows of the queue ("" for all queues).
     */
    private static List<? extends QueueMessageEntity> todo(String accountId, String queueName) {
        useAccount(accountId);
        // At most 1000 rows across every status.
        return QueueTodoMessageEntityHelper.queryListForMsgdata(PigeonmqFactory.getVhost(), config(), 1000, ALL_STATUSES, queueName);
    }

    /**
     * Puts a READY message of the queue, with its app, created age ms ago, in the account's todo
     * table, as a no-route move leaves it; returns its id.
     */
    private static long toTodo(String accountId, String queueName, long age) throws Exception {
        // Due a day ahead so that loading cannot take it before it is moved.
        long id = produce(accountId, queueName, "READY", System.currentTimeMillis() + DAY);
        String general = config().getQueueMessageTable();
        String todo = config().getQueueTodoMessageTable();
        sql(accountId, "INSERT INTO " + todo + " SELECT * FROM " + general + " WHERE fid = ?", id);
        sql(accountId, "DELETE FROM " + general + " WHERE fid = ?", id);
        // Backdates the creation time by age and copies the app from the queue row whose real name
        // matches.
        sql(accountId, "UPDATE " + todo + " t SET fcreatetime = ?, fappid = (SELECT fappid FROM " + config().getQueueTable()
                + " q WHERE q.frealname = t.fqueuename) WHERE fid = ?", new Timestamp(System.currentTimeMillis() - age), id);
        return id;
    }

    private static void sql(String accountId, String sql, Object... params) throws Exception {
        useAccount(accountId);
        try (Connection connection = PigeonDbHelper.getConnection(); PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1.
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Runs the environment as an election result would: the running accounts, plus one, less one.
     */
    private static void runEnv(String add, String remove) {
        // Starts from the running accounts minus the one removed.
        List<Account> accounts = new ArrayList<>();
        for (String accountId : sch().getRunningAccountIdList()) {
            if (!accountId.equals(remove)) {
                accounts.add(AccountUtils.getAccountById(accountId));
            }
        }
        if (add != null) {
            accounts.add(AccountUtils.getAccountById(add));
        }
        // runEnv receives the whole wanted set of accounts, not a change.
        DispatchExecutionEnvironmentManager.runEnv(accounts);
    }

    /**
     * Counts from now on, per queue, the dispatch rounds that carry it.
     */
    private static void countRounds() {
        // One real stream, created once, to which both methods delegate.
        DispatchDataStream<PigeonMessageDTO> stream = new PigeonDispatchDataStream();
        sch().getServiceContext().setDispatchDataStream(new DispatchDataStream<>() {
            @Override
            public DispatchJobResult<PigeonMessageDTO> collection(List<DispatchTaskDTO<PigeonMessageDTO>> taskList) {
                // distinct counts a queue once per round however many of its messages it carries;
                // 13 messages of full in one round add 1.
                taskList.stream().map(DispatchTaskDTO::getQueueName).distinct().forEach(queueName -> rounds.merge(queueName, 1, Integer::sum));
                return stream.collection(taskList);
            }

            @Override
            public DispatchJobResult<PigeonMessageDTO> broadcastCollection(List<DispatchTaskDTO<PigeonMessageDTO>> taskList, int batchSize) {
                // Broadcast rounds are passed through without being counted.
                return stream.broadcastCollection(taskList, batchSize);
            }
        });
    }
}

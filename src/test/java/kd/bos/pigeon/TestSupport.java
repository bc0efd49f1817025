/*
 * Helpers that let tests act as a producer of messages and then read back what an account stores.
 * useAccount makes the tenant t1 context of an account current and sets up its tables. produce and
 * messages call it themselves, so callers can switch accounts freely between calls. produce
 * upserts the queue row and then inserts one message with an id from a counter shared by every
 * caller in the JVM. waitUntil polls a condition so tests can wait for work done on other threads.
 */
package kd.bos.pigeon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.PigeonDbHelper;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTableHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;

/**
 * Test helper: produces messages as a producer would and reads the account's tables. Accounts
 * belong to tenant t1.
 */
public class TestSupport {

    /**
     * messages passes these four statuses as its status filter, so a row comes back only if its
     * status is one of them.
     */
    public static final String[] ALL_STATUSES = {MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc(),
            MessageStatus.RUNNING.getDesc(), MessageStatus.FAILED.getDesc()};

    /**
     * incrementAndGet runs before the value is used, so the first id handed out is 1001. Because
     * the counter is static, ids stay distinct across every test that produces messages in this
     * JVM.
     */
    private static final AtomicLong ids = new AtomicLong(1000);

    public static IStoreDbConfig config() {
        // The "mq" extension supplies the table names (getQueueTable) and is passed to every
        // entity helper below.
        return ExtensionFactory.getExtensionFacotry(IStoreDbConfig.class).getExtension("mq");
    }

    /**
     * Makes the account's RequestContext current and its tables exist.
     */
    public static void useAccount(String accountId) {
        // The context is created before tableInit because tableInit takes no account. Only the
        // context just made current can tell it which account's tables to prepare.
        PigeonRequestContextUtil.createDbRequestContext("t1", accountId);
        QueueTableHelper.tableInit();
    }

    /**
     * Adds the queue row (app "pigeon" unless given) if missing and a message of the status due at
     * schTime; returns its id.
     */
    public static long produce(String accountId, String queueName, String status, long schTime) throws Exception {
        useAccount(accountId);
        // MERGE ... KEY (fvhost, frealname) updates the row that has the same vhost and queue
        // name, or inserts one if none exists. So calling produce many times for one queue leaves
        // a single queue row.
        try (Connection connection = PigeonDbHelper.getConnection();
             PreparedStatement ps = connection.prepareStatement("MERGE INTO " + config().getQueueTable()
                     + " (fvhost, frealname, fregion, fappid) KEY (fvhost, frealname) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, PigeonmqFactory.getVhost());
            ps.setString(2, queueName);
            ps.setString(3, "default");
            // The app id is the text before the first dot, or "pigeon" when there is no dot. For
            // example, "crm.orders" gives "crm", "a.b.c" gives "a", and "demo" gives "pigeon".
            ps.setString(4, queueName.contains(".") ? queueName.substring(0, queueName.indexOf('.')) : "pigeon");
            ps.executeUpdate();
        }
        QueueMessageEntity entity = new QueueMessageEntity();
        entity.setId(ids.incrementAndGet());
        entity.setVhost(PigeonmqFactory.getVhost());
        entity.setQueueName(queueName);
        entity.setRegion("default");
        // The body carries the id (for id 1001, "body-1001"), so every produced body is distinct.
        entity.setMsgData("body-" + entity.getId());
        entity.setStatus(status);
        entity.setCreateTime(new Date());
        entity.setUpdateTime(new Date());
        // schTime is the time at which the message falls due. Callers pass a time in the future to
        // keep it from being due yet.
        entity.setSchTime(new Date(schTime));
        // The message goes in as a one-element batch after the queue row above exists.
        QueueMessageEntityHelper.batchInsert(config(), List.of(entity));
        return entity.getId();
    }

    /**
     * Every row of the account's general table, with the body.
     */
    public static List<QueueMessageEntity> messages(String accountId) {
        useAccount(accountId);
        return QueueMessageEntityHelper.queryListForMsgdata(PigeonmqFactory.getVhost(), config(), 100000, ALL_STATUSES, "", null);
    }

    /**
     * The condition is checked before the first sleep, so a condition that already holds returns
     * at once. Otherwise it is polled every 50 ms.
     */
    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after a false result, and a sleep follows, so the
            // condition is evaluated once more after the deadline passes before the error is
            // thrown. With timeoutMillis 10000, a condition that turns true at 10030 ms still
            // passes.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in " + timeoutMillis + " ms");
            }
            Thread.sleep(50);
        }
    }
}

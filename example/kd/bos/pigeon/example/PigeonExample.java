/*
 * Starts every service the host layer loads, then the RPC listener, then one printing consumer per
 * listed queue, and only then Elector.start, so the queues are registered before election starts.
 * After that it turns standard input into commands. To produce a message, it binds the account's
 * request context and writes the queue row and the message row straight into the mq tables over
 * JDBC. It then wakes the account's loading, so the normal load and dispatch path delivers the
 * message to whichever instance announced a consumer for that queue.
 */
package kd.bos.pigeon.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;

import kd.bos.dc.utils.AccountUtils;
import kd.bos.extension.ExtensionFactory;
import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.SysServiceLayerManager;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.sch.PigeonSchService;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.helper.PigeonDbHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.elect.Elector;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.util.ConfigurationUtil;

/**
 * Starts one pigeon instance as its host would, with a printing consumer for each queue of the
 * setting mq.pigeon.example.queues. Then it reads lines from standard input: "accountId queueName
 * body" produces a message, "set key value" changes a setting.
 */
public class PigeonExample {

    public static void main(String[] args) throws Exception {
        for (Service service : SysServiceLayerManager.loadService()) {
            service.start();
        }
        EndPointInvokeServiceHelper.startListener();
        // With the default this registers one consumer, for "demo"; with "a,b" it registers one
        // for each name.
        for (String queueName : System.getProperty("mq.pigeon.example.queues", "demo").split(",")) {
            // Concurrency 2 gives each queue two consumer threads and 2 + getWaitingValue(2) = 22
            // dispatch permits.
            PigeonConsumerManager.registerConsumer(queueName, 2, body -> System.out.println("consumed [" + queueName + "] " + body));
        }
        Elector.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = reader.readLine()) != null) {
            // The limit of 3 keeps spaces inside the last field: "acc1 demo hello world" gives
            // body "hello world", and "set k v w" sets k to "v w".
            String[] parts = line.trim().split(" ", 3);
            // Blank lines and lines of one or two words are skipped without a message.
            if (parts.length < 3) {
                continue;
            }
            // A failing command is printed and the loop goes on, so one bad line never stops the
            // example.
            try {
                if (parts[0].equals("set")) {
                    ConfigurationUtil.setProperty(parts[1], parts[2]);
                } else {
                    produce(parts[0], parts[1], parts[2]);
                }
            } catch (Exception e) {
                System.out.println("failed: " + line + ": " + e);
            }
        }
        // After standard input ends, the main thread waits on itself, which never returns, so the
        // consumers and the election keep running.
        Thread.currentThread().join();
    }

    /**
     * Adds the queue row if it is missing (its app is the queue name's part before the first '.',
     * else "pigeon"), inserts a READY message and wakes the account's loading.
     */
    private static void produce(String accountId, String queueName, String body) throws Exception {
        // The context is bound to this thread before any table access, so the database work that
        // follows runs for this account's tenant.
        PigeonRequestContextUtil.createDbRequestContext(AccountUtils.getAccountById(accountId).getTenantId(), accountId);
        // Resolving by bizType "mq" selects the t_pigeon_queue and t_pigeon_queue_message tables.
        IStoreDbConfig storeDbConfig = ExtensionFactory.getExtensionFacotry(IStoreDbConfig.class).getExtension("mq");
        // "crm.order" gives appId "crm", "demo" gives "pigeon", and ".x" gives an empty appId
        // because the dot is at index 0.
        String appId = queueName.contains(".") ? queueName.substring(0, queueName.indexOf('.')) : "pigeon";
        // One timestamp serves as create, update and schedule time, so the new message is due at
        // once.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        try (Connection connection = PigeonDbHelper.getConnection()) {
            // INSERT ... SELECT ... WHERE NOT EXISTS adds the queue row only once per vhost and
            // name, so producing to the same queue again leaves the table unchanged.
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO " + storeDbConfig.getQueueTable()
                    + " (fvhost, frealname, fregion, fappid) SELECT ?, ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM "
                    + storeDbConfig.getQueueTable() + " WHERE fvhost = ? AND frealname = ?)")) {
                ps.setString(1, PigeonmqFactory.getVhost());
                ps.setString(2, queueName);
                ps.setString(3, "default");
                ps.setString(4, appId);
                ps.setString(5, PigeonmqFactory.getVhost());
                ps.setString(6, queueName);
                ps.executeUpdate();
            } catch (SQLIntegrityConstraintViolationException e) {
                // another instance added the queue row at the same time
            }
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO " + storeDbConfig.getQueueMessageTable()
                    + " (fvhost, fqueuename, fregion, fappid, fmsgdata, fstatus, freconsumetime, fcreatetime, fupdatetime, fschtime)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, PigeonmqFactory.getVhost());
                ps.setString(2, queueName);
                ps.setString(3, "default");
                ps.setString(4, appId);
                ps.setString(5, body);
                // A new row starts READY with a retry count of 0; consume marks it FAILED only
                // once the count passes CONSUMER_RETRY_TIMES_VALUE.
                ps.setString(6, MessageStatus.READY.getDesc());
                ps.setInt(7, 0);
                ps.setTimestamp(8, now);
                ps.setTimestamp(9, now);
                ps.setTimestamp(10, now);
                ps.executeUpdate();
            }
        }
        // This runs after both inserts, so the load it wakes can find the new row.
        PigeonSchService.get("mq").notifyToLoadMsg();
        System.out.println("produced [" + queueName + "] " + body);
    }
}

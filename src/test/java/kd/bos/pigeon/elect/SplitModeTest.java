package kd.bos.pigeon.elect;

import static kd.bos.pigeon.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.SysServiceLayerManager;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.TestSupport;
import kd.bos.pigeon.core.sch.PigeonSchService;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.entity.QueueTodoMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTodoMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

/**
 * App split mode: this instance (node1) deploys pigeon; node2 (app crm) and node3 (app fin) answer
 * here on their RPC ports and are up while host.instances names them. The periodic reset is off,
 * so only a down event resets RUNNING messages.
 */
class SplitModeTest {

    /**
     * The part after "/" is the app an instance deploys, and is pigeon here.
     */
    private static final String SELF = "node1@127.0.0.1:19941/pigeon";

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("host.app.split", "true");
        System.setProperty("host.accounts", "t1:s1");
        // 600000 ms is far longer than any wait below (10000 ms).
        System.setProperty("mq.pigeon.task.errorstatusreset.interval", "600000");
        System.setProperty("host.instances", SELF + ",node2@127.0.0.1:19942/crm,node3@127.0.0.1:19943/fin");
        for (String peer : new String[]{"node2", "node3"}) {
            System.setProperty("host.instance.id", peer);
            EndPointInvokeServiceHelper.startListener();
        }
        System.setProperty("host.instance.id", "node1");
        // From here on, only node1 is listed, so node2 and node3 count as down until a test adds
        // them.
        System.setProperty("host.instances", SELF);
        todo(1, "crm.orders", "crm");
        todo(2, "hr.leave", "hr");
        for (Service service : SysServiceLayerManager.loadService()) {
            service.start();
        }
        // The elector starts after the services. The wait ends once s1 is among the running
        // accounts, or fails after 10 s.
        Elector.start();
        waitUntil(() -> PigeonSchService.get("mq").getRunningAccountIdList().contains("s1"), 10000);
    }

    @Test
    void instanceDeployingItsAppComingUpMovesTheQueueBack() throws Exception {
        assertEquals(Set.of("crm.orders", "hr.leave"), todoQueues());
        System.setProperty("host.instances", SELF + ",node2@127.0.0.1:19942/crm");
        try {
            waitUntil(() -> todoQueues().equals(Set.of("hr.leave")), 10000);
            assertEquals("crm.orders", message(1).getQueueName());
        } finally {
            // Removing node2 again leaves only node1, as the other test expects.
            System.setProperty("host.instances", SELF);
        }
    }

    @Test
    void downInstanceRunningMessagesBecomeDueAgain() throws Exception {
        // One RUNNING message is tied to node3, which is about to go down. The other is tied to
        // node9, which is never listed, and is used to show that only the down instance's messages
        // change.
        long ofDown = runningOn("node3");
        long ofOther = runningOn("node9");
        System.setProperty("host.instances", SELF + ",node3@127.0.0.1:19943/fin");
        try {
            // The queue can only be mapped once node3 is known, so the test waits for that before
            // registering fin.audit as served by node3.
            waitUntil(() -> ServiceInfoManager.getServiceInfoByInstanceId("node3") != null, 10000);
            PigeonQueueManager.mserviceCacheQueueName("fin.audit", ServiceInfoManager.getServiceInfoByInstanceId("node3"));
        } finally {
            // Dropping node3 from the list is what produces its down event.
            System.setProperty("host.instances", SELF);
        }
        waitUntil(() -> message(ofDown).getStatus().equals(MessageStatus.READY.getDesc()), 10000);
        assertEquals(MessageStatus.RUNNING.getDesc(), message(ofOther).getStatus());
        // Once node3 is down, its fin.audit mapping is gone entirely, so the lookup gives null
        // rather than an empty set.
        assertNull(PigeonQueueManager.getQueueServiceInfoSet("fin.audit"));
    }

    /**
     * A todo message created an hour from now, so that once moved back it is not yet due.
     */
    private static void todo(long id, String queueName, String appId) {
        TestSupport.useAccount("s1");
        QueueTodoMessageEntity entity = new QueueTodoMessageEntity();
        entity.setId(id);
        entity.setVhost(PigeonmqFactory.getVhost());
        entity.setQueueName(queueName);
        entity.setRegion("default");
        entity.setAppId(appId);
        entity.setMsgData("body");
        entity.setStatus(MessageStatus.READY.getDesc());
        // One time, an hour from now, is used for create, update and due times alike.
        Date later = new Date(System.currentTimeMillis() + 3600000);
        entity.setCreateTime(later);
        entity.setUpdateTime(later);
        entity.setSchTime(later);
        QueueTodoMessageEntityHelper.batchInsert(TestSupport.config(), List.of(entity));
    }

    private static Set<String> todoQueues() {
        TestSupport.useAccount("s1");
        return QueueTodoMessageEntityHelper.queryDistanctQueueName(PigeonmqFactory.getVhost(), TestSupport.config())
                .stream().map(wrapper -> wrapper.getQueueRealName()).collect(Collectors.toSet());
    }

    private static long runningOn(String instanceId) throws Exception {
        // The message is produced READY and due an hour from now, then marked RUNNING on the given
        // instance id, and its id is returned.
        long id = TestSupport.produce("s1", "demo", MessageStatus.READY.getDesc(), System.currentTimeMillis() + 3600000);
        QueueMessageEntityHelper.updateRunning(TestSupport.config(), id, instanceId);
        return id;
    }

    private static QueueMessageEntity message(long id) {
        // orElseThrow throws if the id is missing. Inside a waitUntil condition that exception
        // ends the wait at once instead of retrying.
        return TestSupport.messages("s1").stream().filter(m -> m.getId() == id).findFirst().orElseThrow();
    }
}

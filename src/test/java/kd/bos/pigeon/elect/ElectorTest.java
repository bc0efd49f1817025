/*
 * Tests leader election inside one JVM. startPeers opens RPC listeners under the ids node2 to
 * node4, then switches back to node1, so every call made afterwards runs as node1. All
 * configuration is system properties, so a test that changes one restores it in finally. State in
 * ElectorManager and the accounts running in the "mq" schedule service carry over from one test
 * method to the next. The elect helper drives a single round directly, and the result is checked
 * through ElectorManager's published sets and through running().
 */
package kd.bos.pigeon.elect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dc.api.model.Account;
import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.SysServiceLayerManager;
import kd.bos.pigeon.core.sch.PigeonSchService;
import kd.bos.pigeon.core.support.instance.ServiceEventListener;
import kd.bos.pigeon.core.support.instance.ServiceEventManager;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

/**
 * Election in one JVM: this instance is node1; node2, node3 and node4 answer on their RPC ports
 * here; node5 is listed but never listens. The master keeps 2 slaves.
 */
class ElectorTest {

    /**
     * While this is "true", the tests expect pingPongTest to succeed for peers that listen here
     * (node2 to node4) and to fail for node5. While it is "false", peers fail the ping and only
     * this instance answers, once the MQ service has started.
     */
    private static final String UNITTEST = "mq.pigeon.elector.unittest.enable";

    /**
     * Each replace below removes an entry together with the comma after it. node5 is last, so it
     * is never removed; it also never listens on 19935.
     */
    private static final String INSTANCES = "node1@127.0.0.1:19931/pigeon,node2@127.0.0.1:19932/pigeon,"
            + "node3@127.0.0.1:19933/pigeon,node4@127.0.0.1:19934/pigeon,node5@127.0.0.1:19935/pigeon";

    /**
     * Account ids in this setting are separated by ";" (see "a2;a4").
     */
    private static final String WHITELIST = "mq.pigeon.elector.white.accountids";

    @BeforeAll
    static void startPeers() throws Exception {
        // Five accounts of tenant t1. The spread assertions below depend on this order, a1 to a5.
        System.setProperty("host.accounts", "t1:a1,t1:a2,t1:a3,t1:a4,t1:a5");
        System.setProperty("host.instances", INSTANCES);
        System.setProperty("mq.pigeon.elector.slave.number", "2");
        System.setProperty(UNITTEST, "true");
        // host.instance.id is switched before each startListener so that each listener starts as
        // that peer. It is set back to node1 afterwards.
        for (String peer : new String[]{"node2", "node3", "node4"}) {
            System.setProperty("host.instance.id", peer);
            EndPointInvokeServiceHelper.startListener();
        }
        System.setProperty("host.instance.id", "node1");
    }

    @Test
    void resultBeforeStartIsHeldThenStartsThisSlavesAccountsUntilItIsCandidate() {
        // A result that arrives before startElectorResultNotify is held, not applied: node1 is not
        // yet a slave and the epoch is not 1000.
        ElectorService.notifyElectorResult(slaveResult(1000, "a4", "a5"));
        assertFalse(ElectorManager.isSlaveNode());
        assertNotEquals(1000, ElectorManager.getCurrEpoch());

        // Starting applies the held result. node1 becomes a slave at epoch 1000 under master node2
        // and runs only the accounts given to it, a4 and a5.
        ElectorService.startElectorResultNotify();
        assertTrue(ElectorManager.isSlaveNode());
        assertEquals(1000, ElectorManager.getCurrEpoch());
        assertEquals("node2", ElectorManager.getMasterNode().getServiceInfo().getInstanceId());
        assertEquals(Set.of("a4", "a5"), running());

        // once started, a result is applied at once and stops the accounts this slave lost; its
        // refresh of the instances keeps the next refresh from missing one that came up
        System.setProperty("host.instances", INSTANCES.replace(",node4@127.0.0.1:19934/pigeon", ""));
        // node4 is first dropped from the known instances, so that its return can later show up as
        // one serviceUp.
        ServiceInfoManager.syncNotifyUpdateServiceInfo(true);
        List<String> upInstanceIds = new ArrayList<>();
        // The listener is registered after node4 was dropped and collects ids in a list, so the
        // assertion below also catches a second serviceUp for node4.
        ServiceEventManager.registerListener("elector_test", new ServiceEventListener() {
            @Override
            public void serviceUp(ServiceInfo serviceInfo) {
                upInstanceIds.add(serviceInfo.getInstanceId());
            }

            @Override
            public void serviceDown(ServiceInfo serviceInfo) {
            }
        });
        System.setProperty("host.instances", INSTANCES);
        // Epoch 1001 gives node1 only a5, so a4 is stopped at once because the notifier is already
        // started.
        ElectorService.notifyElectorResult(slaveResult(1001, "a5"));
        assertEquals(Set.of("a5"), running());
        ServiceInfoManager.syncNotifyUpdateServiceInfo(true);
        assertEquals(List.of("node4"), upInstanceIds);

        // As a candidate, with no slave entry for it, node1 runs no account.
        ElectorService.notifyElectorResult(new ElectorDTO(1002, ElectorRole.CANDIDATE,
                new ElectorDTO.ElectorNodeDTO("node2", List.of("a1", "a2", "a3")), List.of()));
        assertTrue(running().isEmpty());
    }

    @Test
    void pingAnswersPongOnlyForThisInstanceOnceMqServiceStarted() {
        // With the flag off the real ping is tested. The flag is put back in finally because the
        // other tests expect it on.
        System.setProperty(UNITTEST, "false");
        try {
            // Before the services start, even a ping for this instance's own id gives "error".
            assertEquals("error", ElectorService.ping("node1"));
            // Every service of the layer is started; this is what makes ping answer "pong".
            for (Service service : SysServiceLayerManager.loadService()) {
                service.start();
            }
            assertEquals("pong", ElectorService.ping("node1"));
            // ping answers "pong" only for this instance's id, so node2's id gives "error" here.
            assertEquals("error", ElectorService.ping("node2"));
            assertTrue(ServiceInfoManager.pingPongTest("127.0.0.1", 19931, "node1"));
            assertFalse(ServiceInfoManager.pingPongTest("127.0.0.1", 19932, "node2"));
        } finally {
            System.setProperty(UNITTEST, "true");
        }
        // With the flag back on, node2, which listens, passes, while node5 fails because nothing
        // listens on its port.
        assertTrue(ServiceInfoManager.pingPongTest("127.0.0.1", 19932, "node2"));
        assertFalse(ServiceInfoManager.pingPongTest("127.0.0.1", 19935, "node5"));
    }

    @Test
    void masterFillsSlavesFromUsablePeersKeepsThemAndSpreadsAccounts() {
        try {
            // peers that fail the ping are not usable: no slave, the master takes every account
            System.setProperty("host.instances", INSTANCES.replace("node2@127.0.0.1:19932/pigeon,", ""));
            System.setProperty(UNITTEST, "false");
            ElectorManager.ElectorResultWrapper result = elect();
            assertTrue(result.getSlaveServiceSet().isEmpty() && result.getCandidateServiceSet().isEmpty());
            assertEquals(Set.of("a1", "a2", "a3", "a4", "a5"), running());

            // With the flag on, node3 and node4 become the two slaves. The expected split matches
            // dealing a1 to a5 in turn to node1, node3 and node4: node1 gets a1 and a4, node3 gets
            // a2 and a5, node4 gets a3.
            System.setProperty(UNITTEST, "true");
            result = elect();
            assertEquals(Set.of("node3", "node4"), ids(result.getSlaveServiceSet()));
            assertTrue(result.getCandidateServiceSet().isEmpty());
            assertEquals(Set.of("a1", "a4"), running());
            assertEquals(Arrays.asList(List.of("a2", "a5"), List.of("a3")), slaveAccounts());

            // an instance that comes up is a candidate while the slaves stay usable
            System.setProperty("host.instances", INSTANCES);
            result = elect();
            assertEquals(Set.of("node3", "node4"), ids(result.getSlaveServiceSet()));
            assertEquals(Set.of("node2"), ids(result.getCandidateServiceSet()));
            assertEquals(Set.of("a1", "a4"), running());

            // a slave goes down: the candidate takes its place and the other slave stays a slave only
            System.setProperty("host.instances", INSTANCES.replace("node4@127.0.0.1:19934/pigeon,", ""));
            result = elect();
            assertEquals(Set.of("node2", "node3"), ids(result.getSlaveServiceSet()));
            assertTrue(result.getCandidateServiceSet().isEmpty());

            // the slave that stays is counted once when the others went down
            System.setProperty("host.instances", INSTANCES.replaceAll("node[24]@127.0.0.1:1993[24]/pigeon,", ""));
            assertEquals(Set.of("node3"), ids(elect().getSlaveServiceSet()));
            assertEquals(1, ElectorManager.getCopySlaveNodeSet().size());
        } finally {
            System.setProperty("host.instances", INSTANCES);
            System.setProperty(UNITTEST, "true");
        }
    }

    @Test
    void onlyWhitelistedAccountsAreSpreadEvenOverMoreNodesThanAccounts() {
        try {
            // Two whitelisted accounts over three nodes. Two slaves are still kept, node1 runs a2,
            // the first slave gets a4, and the second gets a null map rather than an empty list.
            System.setProperty(WHITELIST, "a2;a4");
            assertEquals(2, elect().getSlaveServiceSet().size());
            assertEquals(Set.of("a2"), running());
            assertEquals(Arrays.asList(List.of("a4"), null), slaveAccounts());

            // a single account is the master's, and no slave is kept
            System.setProperty(WHITELIST, "a3");
            elect();
            assertEquals(Set.of("a3"), running());
            assertTrue(ElectorManager.getCopySlaveNodeSet().isEmpty());
        } finally {
            System.clearProperty(WHITELIST);
        }
        // With the whitelist cleared, the next round returns to the five-account split, where
        // node1 runs a1 and a4.
        elect();
        assertEquals(Set.of("a1", "a4"), running());
    }

    /**
     * Builds a SLAVE result from master node2 (which holds a1 to a3), listing node1 as the only
     * slave with exactly the given accounts.
     */
    private static ElectorDTO slaveResult(int epoch, String... accountIds) {
        return new ElectorDTO(epoch, ElectorRole.SLAVE, new ElectorDTO.ElectorNodeDTO("node2", List.of("a1", "a2", "a3")),
                List.of(new ElectorDTO.ElectorNodeDTO("node1", List.of(accountIds))));
    }

    /**
     * A round of Elector.elect on this instance as master, without sending the result.
     */
    private static ElectorManager.ElectorResultWrapper elect() {
        // Instances are synced first, so that host.instances and the flag set just before take
        // effect in this round.
        ServiceInfoManager.syncNotifyUpdateServiceInfo(true);
        ElectorManager.incrementEpoch();
        if (ElectorManager.isMasterNode()) {
            // When node1 is already master, the round passes false together with its current
            // master node.
            return ElectorManager.detectElectorResult(false, ElectorManager.getMasterNode(), null);
        }
        // Otherwise the previous master is saved before setMasterNode replaces it, and it is
        // passed along with true.
        ElectorNode lastMasterNode = ElectorManager.getMasterNode();
        ElectorManager.setMasterNode();
        return ElectorManager.detectElectorResult(true, lastMasterNode, null);
    }

    /**
     * The account ids of each published slave, slaves ordered by instance id; null for a slave
     * given nothing.
     */
    private static List<List<String>> slaveAccounts() {
        // Sorting by instance id fixes the order, for example node3 before node4, so a list can be
        // compared. The "t1" lookup holds because every account here belongs to t1.
        return ElectorManager.getCopySlaveNodeSet().stream()
                .sorted(Comparator.comparing(node -> node.getServiceInfo().getInstanceId()))
                .map(node -> node.getTenantId2accountListMap() == null ? null : node.getTenantId2accountListMap().get("t1")
                        .stream().map(Account::getAccountId).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    private static Set<String> ids(Set<ServiceInfo> serviceInfoSet) {
        return serviceInfoSet.stream().map(ServiceInfo::getInstanceId).collect(Collectors.toSet());
    }

    private static Set<String> running() {
        // A set, so the order of running accounts is not compared.
        return new HashSet<>(PigeonSchService.get("mq").getRunningAccountIdList());
    }
}

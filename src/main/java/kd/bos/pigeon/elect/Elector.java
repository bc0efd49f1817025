/*
 * Runs elections on a single daemon scheduler thread. Each round refreshes the registry and picks
 * the master, and only the master decides whether to recompute. A registry listener on another
 * thread passes up and down events through two volatile fields, which every round clears first. A
 * recomputation goes through ElectorManager, which handles the epoch, the master node and the
 * allocation, and the outcome is pushed by RPC to every slave and candidate.
 */
package kd.bos.pigeon.elect;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dc.api.model.Account;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.support.instance.ServiceEventListener;
import kd.bos.pigeon.core.support.instance.ServiceEventManager;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

/**
 * Starts pigeon on this instance. Every mq.pigeon.elector.interval ms it refreshes the service
 * registry; the alive instance with the smallest id (with app split, among those with app
 * "pigeon") is master. A new master, or a master that saw an instance come up or go down, computes
 * a new result and sends it to every slave and candidate.
 */
public class Elector {

    private static final Log LOGGER = LogFactory.getLog(Elector.class);

    /**
     * A single thread means rounds never overlap, and the daemon flag keeps it from holding the
     * JVM open.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "pigeon_elector");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Written by the listener thread and cleared by elect; volatile so each side sees the other's
     * writes.
     */
    private static volatile boolean serviceChanged;

    /**
     * Only the latest instance that came up is kept, so several ups between rounds leave just the
     * last one.
     */
    private static volatile ServiceInfo upServiceInfo;

    public static void start() {
        ElectorService.startElectorResultNotify();
        ServiceEventManager.registerListener("pigeon_elector", new ServiceEventListener() {
            @Override
            public void serviceUp(ServiceInfo serviceInfo) {
                upServiceInfo = serviceInfo;
                serviceChanged = true;
            }

            @Override
            public void serviceDown(ServiceInfo serviceInfo) {
                serviceChanged = true;
            }
        });
        // An initial delay of 0 runs the first round at once; with a fixed delay, the next wait
        // starts only after a round ends.
        executor.scheduleWithFixedDelay(Elector::elect, 0, PigeonConstant.ELECTOR_INTERVAL_VALUE, TimeUnit.MILLISECONDS);
    }

    /**
     * Being static synchronized, it also serializes calls from other code in the package with the
     * scheduled rounds.
     */
    static synchronized void elect() {
        try {
            // Cleared before the registry sync, so an event that arrives during this round sets
            // them again and is handled now or in the next round rather than lost.
            serviceChanged = false;
            upServiceInfo = null;
            ServiceInfoManager.syncNotifyUpdateServiceInfo(true);
            // Instance ids compare as strings, so node10 sorts before node2 and would win over it.
            ServiceInfo masterServiceInfo = ServiceInfoManager.getCopyAllServiceInfoSet().stream()
                    .filter(serviceInfo -> !Instance.isAppSplit() || Arrays.asList(serviceInfo.getAppIds()).contains("pigeon"))
                    .min(Comparator.comparing(ServiceInfo::getInstanceId)).orElse(null);
            // Every non-master instance stops here each round and learns results only through RPC.
            if (masterServiceInfo == null || !masterServiceInfo.getInstanceId().equals(Instance.getInstanceId())) {
                return;
            }
            ElectorManager.ElectorResultWrapper result;
            if (!ElectorManager.isMasterNode()) {
                // Read before setMasterNode replaces it, so the allocation can see who was master
                // before.
                ElectorNode lastMasterNode = ElectorManager.getMasterNode();
                ElectorManager.incrementEpoch();
                ElectorManager.setMasterNode();
                LOGGER.info("{} is master,epoch={}", Instance.getInstanceId(), ElectorManager.getCurrEpoch());
                result = ElectorManager.detectElectorResult(true, lastMasterNode, null);
            } else if (serviceChanged) {
                ElectorManager.incrementEpoch();
                result = ElectorManager.detectElectorResult(false, ElectorManager.getMasterNode(), upServiceInfo);
            } else {
                return;
            }
            notifyElectorResult(result);
        } catch (RuntimeException e) {
            LOGGER.error("elect failed", e);
        }
    }

    private static void notifyElectorResult(ElectorManager.ElectorResultWrapper result) {
        ElectorDTO.ElectorNodeDTO master = toNodeDTO(Instance.getInstanceId(), ElectorManager.getMasterNode());
        // Used to attach each slave's accounts; a slave in the result that has no node here is
        // sent with a null list.
        Map<String, ElectorNode> instanceId2slaveNodeMap = ElectorManager.getCopySlaveNodeSet().stream()
                .collect(Collectors.toMap(node -> node.getServiceInfo().getInstanceId(), node -> node));
        List<ElectorDTO.ElectorNodeDTO> slaveList = result.getSlaveServiceSet().stream()
                .map(serviceInfo -> toNodeDTO(serviceInfo.getInstanceId(), instanceId2slaveNodeMap.get(serviceInfo.getInstanceId())))
                .collect(Collectors.toList());
        // Read once so that slaves and candidates receive the same epoch.
        int epoch = ElectorManager.getCurrEpoch();
        send(result.getSlaveServiceSet(), new ElectorDTO(epoch, ElectorRole.SLAVE, master, slaveList));
        send(result.getCandidateServiceSet(), new ElectorDTO(epoch, ElectorRole.CANDIDATE, master, slaveList));
    }

    /**
     * A node without accounts, or an instance the allocation left out, gets a null account list.
     */
    private static ElectorDTO.ElectorNodeDTO toNodeDTO(String instanceId, ElectorNode electorNode) {
        List<String> accountIdList = null;
        if (electorNode != null && electorNode.getTenantId2accountListMap() != null) {
            accountIdList = electorNode.getTenantId2accountListMap().values().stream()
                    .flatMap(List::stream).map(Account::getAccountId).collect(Collectors.toList());
        }
        return new ElectorDTO.ElectorNodeDTO(instanceId, accountIdList);
    }

    private static void send(Set<ServiceInfo> serviceInfoSet, ElectorDTO electorDTO) {
        // Each target is tried on its own: a failure is logged, the remaining targets are still
        // sent to, and nothing is retried.
        for (ServiceInfo serviceInfo : serviceInfoSet) {
            try {
                EndPointInvokeServiceHelper.invoke(serviceInfo.getIp(), serviceInfo.getRpcPort(),
                        "kd.bos.pigeon.elect.ElectorService", "notifyElectorResult", new Object[]{electorDTO});
            } catch (RuntimeException e) {
                LOGGER.error("notify elector result to {} failed", serviceInfo.getInstanceId(), e);
            }
        }
    }
}

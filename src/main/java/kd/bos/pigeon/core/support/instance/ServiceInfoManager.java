/*
 * Caches the registry's non-gateway instances in a map keyed by instance id. The map is replaced
 * whole on each sync rather than edited, so readers never see a half-built map. Successive
 * snapshots are compared to fire up and down events through ServiceEventManager. The lookups read
 * whichever snapshot is current without locking.
 */
package kd.bos.pigeon.core.support.instance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.instance.Instance;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

/**
 * The live pigeon instances, as last read from the service registry.
 */
public class ServiceInfoManager {

    /**
     * volatile so the unsynchronized getters see the latest map assigned by a sync. A published
     * map is never changed afterwards.
     */
    private static volatile Map<String, ServiceInfo> instanceId2serviceInfoMap = new HashMap<>();

    /**
     * The instances that the listeners were last told of; a read without notify leaves it, so the
     * next read with notify still reports what came up or went down since.
     */
    private static Map<String, ServiceInfo> notifiedServiceInfoMap;

    static {
        // The first read does not notify, and the snapshot it takes becomes the notified baseline.
        // So instances present at class load never fire as up.
        syncNotifyUpdateServiceInfo(false);
        notifiedServiceInfoMap = instanceId2serviceInfoMap;
    }

    /**
     * Reads the registry again; with notify, tells the ServiceEventManager listeners of each
     * instance that came up or went down since the last read with notify.
     */
    public static synchronized void syncNotifyUpdateServiceInfo(boolean notify) {
        Map<String, ServiceInfo> newMap = new HashMap<>();
        for (kd.bos.mservice.monitor.ServiceInfo tempServiceInfo : ServiceInfoFactory.get().getServiceList()) {
            // Gateway instances are left out of the cache.
            if (!tempServiceInfo.isGateWay()) {
                newMap.put(tempServiceInfo.getInstanceId(), new ServiceInfo(tempServiceInfo.getInstanceId(), tempServiceInfo.getIp(),
                        tempServiceInfo.getRpcPort(), tempServiceInfo.getAppIds()));
            }
        }
        instanceId2serviceInfoMap = newMap;
        if (notify) {
            // Events compare against the last notified map, not the last read. For example, with
            // notified {A, B} and new {B, C}, C fires up and A fires down.
            Map<String, ServiceInfo> oldMap = notifiedServiceInfoMap;
            notifiedServiceInfoMap = newMap;
            for (ServiceInfo serviceInfo : newMap.values()) {
                if (!oldMap.containsKey(serviceInfo.getInstanceId())) {
                    ServiceEventManager.fireServiceEvent(serviceInfo, true);
                }
            }
            for (ServiceInfo serviceInfo : oldMap.values()) {
                if (!newMap.containsKey(serviceInfo.getInstanceId())) {
                    ServiceEventManager.fireServiceEvent(serviceInfo, false);
                }
            }
        }
    }

    public static ServiceInfo getCurrServiceInfo() {
        // Null when this instance is not in the last read, for example before it registers.
        return instanceId2serviceInfoMap.get(Instance.getInstanceId());
    }

    public static Set<ServiceInfo> getCopyAllServiceInfoSet() {
        // A copy, so the caller's changes do not reach the cache.
        return new HashSet<>(instanceId2serviceInfoMap.values());
    }

    /**
     * Null when the instance is not alive.
     */
    public static ServiceInfo getServiceInfoByInstanceId(String instanceId) {
        return instanceId2serviceInfoMap.get(instanceId);
    }

    /**
     * True when the instance at the address answers the ping as that instance.
     */
    public static boolean pingPongTest(String ip, int rpcPort, String instanceId) {
        try {
            // Only an exact pong counts. A null or other reply gives false, as does any
            // RuntimeException from the call.
            return "pong".equals(EndPointInvokeServiceHelper.invoke(ip, rpcPort, "kd.bos.pigeon.elect.ElectorService", "ping", new Object[]{instanceId}));
        } catch (RuntimeException e) {
            return false;
        }
    }
}

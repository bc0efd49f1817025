package kd.bos.mservice.monitor.healthmanage.cluster;

import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.ServiceInfo;

/**
 * Host stand-in: cluster health. An instance the registry lists is NORMAL, any other is DOWN.
 */
public class ClusterHealth {

    public static int getHealth(String instanceId) {
        for (ServiceInfo serviceInfo : ServiceInfoFactory.get().getServiceList()) {
            if (serviceInfo.getInstanceId().equals(instanceId)) {
                return HealthLevel.NORMAL.getValue();
            }
        }
        return HealthLevel.DOWN.getValue();
    }
}

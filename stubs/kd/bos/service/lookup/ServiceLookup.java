package kd.bos.service.lookup;

import java.util.Arrays;

import kd.bos.mservice.ServiceInfoFactory;

/**
 * Host stand-in: tells whether this instance deploys an app, from its app ids in host.instances.
 */
public class ServiceLookup {

    public static boolean hasDeployedAppId(String appId) {
        return Arrays.asList(ServiceInfoFactory.get().getCurrentServiceInfo().getAppIds()).contains(appId);
    }
}

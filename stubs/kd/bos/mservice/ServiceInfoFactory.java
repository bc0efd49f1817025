package kd.bos.mservice;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.ServiceInfo;

/**
 * Host stand-in: the service registry. The cluster's instances come from the setting
 * host.instances, entries "instanceId@ip:rpcPort/appId+appId" separated by commas; an instance is
 * listed while it answers on its RPC port, and this instance always is.
 */
public class ServiceInfoFactory {

    private static final ServiceInfoFactory INSTANCE = new ServiceInfoFactory();

    public static ServiceInfoFactory get() {
        return INSTANCE;
    }

    public List<ServiceInfo> getServiceList() {
        List<ServiceInfo> serviceList = new ArrayList<>();
        for (ServiceInfo serviceInfo : getConfiguredServiceList()) {
            if (serviceInfo.getInstanceId().equals(Instance.getInstanceId()) || answers(serviceInfo)) {
                serviceList.add(serviceInfo);
            }
        }
        return serviceList;
    }

    /**
     * This instance's entry in host.instances.
     */
    public ServiceInfo getCurrentServiceInfo() {
        for (ServiceInfo serviceInfo : getConfiguredServiceList()) {
            if (serviceInfo.getInstanceId().equals(Instance.getInstanceId())) {
                return serviceInfo;
            }
        }
        throw new IllegalStateException("host.instances has no entry for " + Instance.getInstanceId());
    }

    private List<ServiceInfo> getConfiguredServiceList() {
        List<ServiceInfo> serviceList = new ArrayList<>();
        for (String entry : System.getProperty("host.instances", "node1@127.0.0.1:9901/pigeon").split(",")) {
            String[] idAndRest = entry.trim().split("@");
            String[] addressAndApps = idAndRest[1].split("/");
            String[] ipAndPort = addressAndApps[0].split(":");
            String[] appIds = addressAndApps.length > 1 ? addressAndApps[1].split("\\+") : new String[0];
            serviceList.add(new ServiceInfo(idAndRest[0], ipAndPort[0], Integer.parseInt(ipAndPort[1]), appIds));
        }
        return serviceList;
    }

    private boolean answers(ServiceInfo serviceInfo) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(serviceInfo.getIp(), serviceInfo.getRpcPort()), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

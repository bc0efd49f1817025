package kd.bos.mservice.monitor;

import java.io.Serializable;

/**
 * Host stand-in: a registered service instance.
 */
public class ServiceInfo implements Serializable {

    private final String instanceId;
    private final String ip;
    private final int rpcPort;
    private final String[] appIds;

    public ServiceInfo(String instanceId, String ip, int rpcPort, String[] appIds) {
        this.instanceId = instanceId;
        this.ip = ip;
        this.rpcPort = rpcPort;
        this.appIds = appIds;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getIp() {
        return ip;
    }

    public int getRpcPort() {
        return rpcPort;
    }

    public String[] getAppIds() {
        return appIds;
    }

    /**
     * No instance of this stand-in's registry is a gateway.
     */
    public boolean isGateWay() {
        return false;
    }
}

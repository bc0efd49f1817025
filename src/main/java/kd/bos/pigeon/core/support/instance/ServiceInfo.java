/*
 * Holds the address and app ids of one instance as read from the registry.
 */
package kd.bos.pigeon.core.support.instance;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A live pigeon instance; equal by instance id.
 */
public class ServiceInfo implements Serializable {

    private final String instanceId;
    private final String ip;
    private final int rpcPort;
    /**
     * The array given to the constructor is stored and returned as the same object.
     */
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

    @Override
    public boolean equals(Object o) {
        // Equality ignores ip, port and appIds. An instance seen again at a new address under the
        // same id is the same key in sets and maps.
        return o instanceof ServiceInfo && instanceId.equals(((ServiceInfo) o).instanceId);
    }

    @Override
    public int hashCode() {
        // Hashes only the instance id, matching equals.
        return instanceId.hashCode();
    }

    @Override
    public String toString() {
        // Renders as id@ip:port followed by the bracketed app ids.
        return instanceId + "@" + ip + ":" + rpcPort + Arrays.toString(appIds);
    }
}

/*
 * Mutable holder that pairs an instance's ServiceInfo with the tenant-keyed accounts a strategy
 * assigns to it. Equality and hashing rest on the ServiceInfo alone. Sets of nodes therefore hold
 * at most one node per instance, and changing the account map never disturbs their hashing.
 */
package kd.bos.pigeon.elect;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dc.api.model.Account;
import kd.bos.pigeon.core.support.instance.ServiceInfo;

/**
 * An instance in an election result, with the accounts it dispatches grouped by tenant.
 */
public class ElectorNode {

    private ServiceInfo serviceInfo;

    /**
     * Null until a strategy sets it; Elector treats null as having no accounts.
     */
    private Map<String, List<Account>> tenantId2accountListMap;

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public void setServiceInfo(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public Map<String, List<Account>> getTenantId2accountListMap() {
        return tenantId2accountListMap;
    }

    public void setTenantId2accountListMap(Map<String, List<Account>> tenantId2accountListMap) {
        this.tenantId2accountListMap = tenantId2accountListMap;
    }

    /**
     * One node per instance: equal when their ServiceInfo (instance id) is equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ElectorNode && Objects.equals(serviceInfo, ((ElectorNode) o).serviceInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(serviceInfo);
    }

    @Override
    public String toString() {
        return serviceInfo + "=" + tenantId2accountListMap;
    }
}

/*
 * Serializable message that Elector builds and sends to ElectorService.notifyElectorResult. Every
 * receiver of one round gets the same epoch, master and slave list; only the role field differs
 * between slaves and candidates.
 */
package kd.bos.pigeon.elect;

import java.io.Serializable;
import java.util.List;

/**
 * An election result as the master sends it to a slave or candidate: the receiver's role, the
 * master and the slaves, each with its account ids.
 */
public class ElectorDTO implements Serializable {

    /**
     * The master's epoch at send time. It is raised both when a master takes over and when it
     * recomputes after a service event.
     */
    private final int epoch;
    private final ElectorRole role;
    private final ElectorNodeDTO master;
    /**
     * One entry per slave of the result, in the order the result's set yields them.
     */
    private final List<ElectorNodeDTO> slaveList;

    public ElectorDTO(int epoch, ElectorRole role, ElectorNodeDTO master, List<ElectorNodeDTO> slaveList) {
        this.epoch = epoch;
        this.role = role;
        this.master = master;
        this.slaveList = slaveList;
    }

    public int getEpoch() {
        return epoch;
    }

    public ElectorRole getRole() {
        return role;
    }

    public ElectorNodeDTO getMaster() {
        return master;
    }

    public List<ElectorNodeDTO> getSlaveList() {
        return slaveList;
    }

    /**
     * An instance id paired with the ids of every account assigned to it, flattened across
     * tenants.
     */
    public static class ElectorNodeDTO implements Serializable {

        private final String instanceId;
        /**
         * Null when the node had no tenant map or was left out of the allocation.
         */
        private final List<String> accountIdList;

        public ElectorNodeDTO(String instanceId, List<String> accountIdList) {
            this.instanceId = instanceId;
            this.accountIdList = accountIdList;
        }

        public String getInstanceId() {
            return instanceId;
        }

        public List<String> getAccountIdList() {
            return accountIdList;
        }

        @Override
        public String toString() {
            // Renders as instanceId=[ids], or instanceId=null when the instance has no list.
            return instanceId + "=" + accountIdList;
        }
    }
}

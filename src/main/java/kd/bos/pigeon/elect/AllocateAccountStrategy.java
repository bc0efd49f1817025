/*
 * Declares the one step that, given both the previous and the current master and slaves, fills in
 * every current node's tenant-to-accounts map.
 */
package kd.bos.pigeon.elect;

import java.util.List;
import java.util.Set;

import kd.bos.dc.api.model.Account;

/**
 * Spreads the accounts over the master and the slaves, each node's map grouped by tenant.
 * Implementations are ExtensionFactory extensions, found by name.
 */
public interface AllocateAccountStrategy {

    void allocate(List<Account> allAccountList, ElectorNode lastMasterNode, Set<ElectorNode> lastSlaveNodeSet, ElectorNode currMasterNode, Set<ElectorNode> currSlaveNodeSet);
}

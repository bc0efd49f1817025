/*
 * Splits the cluster's accounts between the current master and its slave elector nodes. allocate
 * settles the simple case itself: with no slaves or exactly one account, the master gets every
 * account grouped by tenant and the shared slave set in ElectorManager is emptied. Otherwise a
 * subclass's doAllocate does the split, and the slave set passed in is then published as the
 * shared one.
 */
package kd.bos.pigeon.elect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dc.api.model.Account;

/**
 * 抽象账号业务分发策略
 */
public abstract class AbstractAllocateAccountStrategy implements AllocateAccountStrategy {

    public void allocate(List<Account> allAccountList, ElectorNode lastMasterNode, Set<ElectorNode> lastSlaveNodeSet, ElectorNode currMasterNode, Set<ElectorNode> currSlaveNodeSet) {

        if (currSlaveNodeSet.isEmpty() || allAccountList.size() == 1) {
            //从节点为0，或者只有一个账号，master全部处理
            Map<String, List<Account>> tenantId2accountListMap = mergeAccountList(allAccountList);
            currMasterNode.setTenantId2accountListMap(tenantId2accountListMap);
            // The master holds every account here, so a new empty set replaces the shared slave
            // set and no slave keeps an account map.
            ElectorManager.updateSlaveNodeSet(new HashSet<>());

        } else {
            //从节点不为0，并且账号数量个数大于1
            doAllocate(allAccountList, lastMasterNode, lastSlaveNodeSet, currMasterNode, currSlaveNodeSet);
            // The same set object passed in is published, so the account maps doAllocate put on
            // its nodes become visible to ElectorManager.
            ElectorManager.updateSlaveNodeSet(currSlaveNodeSet);
        }

    }

    /**
     * Groups accounts by tenant id, keeping input order within each tenant. Null or empty input
     * returns null, not an empty map. Example: a1(t1), a2(t2), a3(t1) gives {t1:[a1,a3], t2:[a2]}.
     */
    protected Map<String, List<Account>> mergeAccountList(List<Account> accountList){
        if (accountList == null || accountList.size() == 0 ) {
            return null;
        }

        Map<String, List<Account>> tenantId2accountListMap = new HashMap<>();
        for(Account tempAccount : accountList) {
            List<Account> tempAccountList = tenantId2accountListMap.computeIfAbsent(tempAccount.getTenantId(),key -> new ArrayList<>());
            tempAccountList.add(tempAccount);
        }
        return tenantId2accountListMap;
    }

    abstract void doAllocate(List<Account> allAccountList, ElectorNode lastMasterNode, Set<ElectorNode> lastSlaveNodeSet, ElectorNode currMasterNode, Set<ElectorNode> currSlaveNodeSet);
}

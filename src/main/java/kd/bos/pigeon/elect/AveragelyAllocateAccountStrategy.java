/*
 * Implements the abstract allocation step as a round-robin deal. Both the nodes and the accounts
 * are sorted first, so the same inputs always give the same split.
 */
package kd.bos.pigeon.elect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kd.bos.dc.api.model.Account;

/**
 * The "averagely" strategy: accounts, ordered by id, are dealt in turn to the master and then the
 * slaves ordered by instance id, so the counts differ by at most one.
 */
public class AveragelyAllocateAccountStrategy extends AbstractAllocateAccountStrategy {

    @Override
    void doAllocate(List<Account> allAccountList, ElectorNode lastMasterNode, Set<ElectorNode> lastSlaveNodeSet, ElectorNode currMasterNode, Set<ElectorNode> currSlaveNodeSet) {
        List<ElectorNode> nodeList = new ArrayList<>(currSlaveNodeSet);
        nodeList.sort(Comparator.comparing(node -> node.getServiceInfo().getInstanceId()));
        // The master is inserted after the slaves are sorted, so it always has index 0 and
        // receives the first account and any remainder.
        nodeList.add(0, currMasterNode);
        List<Account> sortedAccountList = new ArrayList<>(allAccountList);
        sortedAccountList.sort(Comparator.comparing(Account::getAccountId));
        List<List<Account>> nodeAccountLists = new ArrayList<>();
        nodeList.forEach(node -> nodeAccountLists.add(new ArrayList<>()));
        for (int i = 0; i < sortedAccountList.size(); i++) {
            // Example: 7 accounts over a master and 2 slaves take indexes 0,1,2,0,1,2,0, so the
            // master holds 3 accounts and each slave holds 2.
            nodeAccountLists.get(i % nodeList.size()).add(sortedAccountList.get(i));
        }
        for (int i = 0; i < nodeList.size(); i++) {
            // Every current node's map is overwritten, even when its list is empty;
            // mergeAccountList, inherited from the abstract class, builds the tenant-keyed form.
            nodeList.get(i).setTenantId2accountListMap(mergeAccountList(nodeAccountLists.get(i)));
        }
    }
}

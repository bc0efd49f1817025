/*
 * Applies elector results pushed to this instance to ElectorManager's state, and answers liveness
 * pings from the master's checks. A result that arrives before startElectorResultNotify is held,
 * and only the latest one is kept; starting notification applies it once. Both paths hold the
 * class lock, so a result either waits for start or is applied after it. Applying a result sets
 * the epoch and role, rebuilds the master and slave nodes with their account maps from the pushed
 * account ids, and fires the dispatch callback.
 */
package kd.bos.pigeon.elect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.SysServiceLayerManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.init.MQService;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;

public class ElectorService {

    private static final Log LOGGER = LogFactory.getLog(ElectorService.class);

    /**
     * Holds at most one delayed result: a second one arriving before start overwrites the first.
     */
    private static final AtomicReference<ElectorDTO> lastNotifyElectorResult = new AtomicReference<>();

    private static final AtomicBoolean startElectorResultNotify = new AtomicBoolean(false);


    /**
     * 启动ElectorResult主备选举通知
     */
    public static void startElectorResultNotify(){
        synchronized (ElectorService.class){
            startElectorResultNotify.set(true);
            // getAndSet(null) clears the held result, so it is applied only once even if start is
            // called again.
            ElectorDTO electorDTO = lastNotifyElectorResult.getAndSet(null);
            if (electorDTO != null){
                //存在被延迟的选举结果时，触发通知
                innerNotifyElectorResult(electorDTO);
            }
        }
    }


    public static ElectorMServiceResponse notifyElectorResult(ElectorDTO electorDTO){
        ElectorMServiceResponse response = new ElectorMServiceResponse();
        // The reply always reports receipt, whether the result was applied now or held for later.
        response.setReceive(true);

        synchronized (ElectorService.class){
            if (!startElectorResultNotify.get()){
                //尚未启动选举结果通知，暂存结果，延迟到启动通知时处理
                LOGGER.info("delay notify elector result");
                lastNotifyElectorResult.set(electorDTO);
            } else {
                innerNotifyElectorResult(electorDTO);
            }
        }

        return response;
    }


    /**
     * Nodes are matched by instance id against a freshly synced ServiceInfo set. A pushed node
     * whose id is absent from that set is left out, and if the master is not found, the previous
     * master node stays.
     */
    private static void innerNotifyElectorResult(ElectorDTO electorDTO){
        ElectorManager.updateEpoch(electorDTO.getEpoch());
        ElectorManager.updateRole(electorDTO.getRole());
        LOGGER.info("role=" + electorDTO.getRole());

        ElectorDTO.ElectorNodeDTO masterElector = electorDTO.getMaster();
        LOGGER.info("master=" + masterElector);

        boolean isMasterFind = false;
        List<ElectorDTO.ElectorNodeDTO> slaveElectorList = electorDTO.getSlaveList();
        LOGGER.info("slave=" + slaveElectorList);

        Set<ElectorNode> slaveNodeSet = new HashSet<>(slaveElectorList.size());

        //更新有效ServiceInfo缓存
        ServiceInfoManager.syncNotifyUpdateServiceInfo(false);

        //查找选举master和slave节点
        Set<ServiceInfo> allServiceInfoSet = ServiceInfoManager.getCopyAllServiceInfoSet();

        LOGGER.info("allServiceInfoSet=" + allServiceInfoSet);
        for(ServiceInfo tempServiceInfo : allServiceInfoSet){

            // isMasterFind stops a second ServiceInfo with the same instance id from replacing the
            // master node already built.
            if (!isMasterFind && tempServiceInfo.getInstanceId().equals(masterElector.getInstanceId())) {
                //master尚未找到才继续查找
                ElectorNode masterNode = new ElectorNode();
                masterNode.setServiceInfo(tempServiceInfo);
                masterNode.setTenantId2accountListMap(mergeAccountList(masterElector.getAccountIdList()));
                ElectorManager.updateMasterNode(masterNode);
                isMasterFind = true;
            }

            for(ElectorDTO.ElectorNodeDTO tempSlaveElector : slaveElectorList){
                if (tempServiceInfo.getInstanceId().equals(tempSlaveElector.getInstanceId())){
                    ElectorNode electorNode = new ElectorNode();
                    electorNode.setServiceInfo(tempServiceInfo);
                    electorNode.setTenantId2accountListMap(mergeAccountList(tempSlaveElector.getAccountIdList()));
                    slaveNodeSet.add(electorNode);
                }
            }

        }

        LOGGER.info("updateSlaveNodeSet=" + slaveNodeSet);
        ElectorManager.updateSlaveNodeSet(slaveNodeSet);
        ElectorManager.fireElectorResultCallback();
    }


    /**
     * Looks up each id through AccountUtils and groups the accounts by tenant id. A null list
     * gives an empty map, unlike the strategy's merge, which returns null.
     */
    private static Map<String,List<Account>> mergeAccountList(List<String> accountIdList){
        if (accountIdList == null){
            return new HashMap<>();
        }

        Map<String, List<Account>> tenantId2accountListMap = new HashMap<>();
        for (String tempAccountId : accountIdList){
            Account tempAccount = AccountUtils.getAccountById(tempAccountId);
            List<Account> accountList = tenantId2accountListMap.computeIfAbsent(tempAccount.getTenantId(),key -> new ArrayList<>());
            accountList.add(tempAccount);
        }
        return tenantId2accountListMap;
    }


    /**
     * Answers "pong" only when the unittest property is true, or when the MQ service layer has
     * started and the id is this instance's. Every other case gives "error".
     */
    public static String ping(String instanceId){

        boolean unittestEnable = Boolean.parseBoolean(System.getProperty("mq.pigeon.elector.unittest.enable", "false"));
        if (unittestEnable) {
            //单测模式，直接返回pong
            return "pong";
        }

        //get current starting service layer name and status
        Service[] sysService = SysServiceLayerManager.loadService();

        //get mq running status in service layer
        boolean mqServiceStarted = false;
        // The first service layer assignable to MQService decides; if there is none, the reply is
        // "error".
        for(Service tempService : sysService){
            if (MQService.class.isAssignableFrom(tempService.getClass())){
                mqServiceStarted = tempService.isStarted();
                break;
            }
        }

        if (!mqServiceStarted){
            return "error";
        }

        if (instanceId.equals(Instance.getInstanceId())){
            return "pong";
        }

        return "error";
    }
}

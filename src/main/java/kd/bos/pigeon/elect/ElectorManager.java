/*
 * Holds this instance's elector state in static fields (epoch, role, master node and slave set).
 * When this instance is master, it computes a new slave and candidate assignment with an account
 * split. detectElectorResult keeps only pigeon instances that pass a health check and an RPC ping.
 * It keeps surviving slaves, fills free slave places from the rest and has the "averagely"
 * strategy split the accounts. It then fires the callback that hands this instance's accounts to
 * dispatch. ElectorService writes the same state from notifications, and fireElectorResultCallback
 * reads it to choose this instance's accounts.
 */
package kd.bos.pigeon.elect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.extension.ExtensionFactory;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.dispatch.support.DispatchExecutionEnvironmentManager;
import kd.bos.util.StringUtils;

public class ElectorManager {

    private static final Log LOGGER = LogFactory.getLog(ElectorManager.class);

    /**
     * Election round counter: incrementEpoch bumps it locally, and updateEpoch overwrites it with
     * the epoch carried by a notification.
     */
    private static AtomicInteger epoch = new AtomicInteger(0);

    /**
     * Starts as CANDIDATE and changes only through setMasterNode or updateRole.
     */
    private static ElectorRole role = ElectorRole.CANDIDATE;

    private static ElectorNode masterNode;

    /**
     * Replaced whole by updateSlaveNodeSet. Readers that need to modify it take copies through
     * getCopySlaveNodeSet or getCopySlaveServiceSet.
     */
    private static Set<ElectorNode> slaveNodeSet = new HashSet<>();

    /**
     * Source of the account split strategy; detectElectorResult asks it for the extension named
     * "averagely".
     */
    private static ExtensionFactory<AllocateAccountStrategy> allocateTenantLoader = ExtensionFactory.getExtensionFacotry(AllocateAccountStrategy.class);

    private static ElectorResultCallback electorResultCallback;

    private static AtomicBoolean electorResultCallbackInit = new AtomicBoolean(false);

    public static int incrementEpoch(){
        return epoch.incrementAndGet();
    }


    public static void updateEpoch(int currEpoch){
        epoch.set(currEpoch);
    }

    public static void updateRole(ElectorRole currRole){
        role = currRole;
    }

    public static int getCurrEpoch(){
        return epoch.get();
    }

    public static boolean isMasterNode(){
        return role == ElectorRole.MASTER;
    }

    public static boolean isSlaveNode(){
        return role == ElectorRole.SLAVE;
    }

    static boolean isCandidateNode(){
        return role == ElectorRole.CANDIDATE;
    }

    /**
     * Makes this instance master with a new node that has no account map yet. The allocation in
     * detectElectorResult fills that map.
     */
    public static void setMasterNode(){
        role = ElectorRole.MASTER;
        masterNode = new ElectorNode();

        masterNode.setServiceInfo(ServiceInfoManager.getCurrServiceInfo());
    }

    public static ElectorNode getMasterNode(){
        return masterNode;
    }

    public static void updateMasterNode(ElectorNode currMasterNode){
        masterNode = currMasterNode;
    }

    /**
     * Stores the given set reference itself, so later changes the caller makes to that set are
     * seen here too.
     */
    public static void updateSlaveNodeSet(Set<ElectorNode> currSlaveNodeSet){
        slaveNodeSet = currSlaveNodeSet;
    }

    public static Set<ElectorNode> getCopySlaveNodeSet(){
        return new HashSet<>(slaveNodeSet);
    }

    /**
     * Returns only the ServiceInfo of each slave, in a new set sized to the slave count.
     */
    public static Set<ServiceInfo> getCopySlaveServiceSet() {
        Set<ServiceInfo> copySlaveServiceSet = new HashSet<>(slaveNodeSet.size());
        for(ElectorNode tempElectorNode : slaveNodeSet){
            copySlaveServiceSet.add(tempElectorNode.getServiceInfo());
        }
        return copySlaveServiceSet;
    }


    /**
     * Expects masterNode to be set, as by setMasterNode, because its instance id is used to filter
     * the slaves. Works on a copy of the slave set, so the shared set changes only when the
     * strategy publishes it. The result lists the master, the slaves and the usable instances left
     * over as candidates.
     */
    public static ElectorResultWrapper detectElectorResult(boolean isMasterChange, ElectorNode lastMasterNode, ServiceInfo upServiceInfo){

        if (LOGGER.isInfoEnabled()){
            LOGGER.info("isMasterChange:{},lastMasterNode:{},upServiceInfo:{}"
                    , isMasterChange
                    , lastMasterNode
                    , (upServiceInfo != null ? upServiceInfo.getInstanceId() : ""));
        }

        ElectorNode currMasterNode = getMasterNode();
        Set<ElectorNode> currSlaveNodeSet = getCopySlaveNodeSet();
        // The master must not also count as one of its own slaves, so any slave node with the
        // master's instance id is dropped.
        currSlaveNodeSet.removeIf(e -> e.getServiceInfo().getInstanceId().equals(currMasterNode.getServiceInfo().getInstanceId()));

        // Besides returning the usable instances, this call prunes currSlaveNodeSet down to the
        // slaves that are still usable.
        List<ServiceInfoHealthWrapper> allSortedCandidateList
                = computeSortedServiceInfoHealthList(isMasterChange, lastMasterNode, currSlaveNodeSet);

        // upServiceInfo only affects logging: it reports whether the instance that came up passed
        // the usability checks.
        if (upServiceInfo != null) {
            long count = allSortedCandidateList.stream()
                    .filter(wrapper -> wrapper.getServiceInfo().getInstanceId().equals(upServiceInfo.getInstanceId()))
                    .count();
            LOGGER.info("Up Service {} {} found", upServiceInfo.getInstanceId(), count>0 ? "" : "not ");
        }


        AllocateAccountStrategy allocateAccountStrategy = allocateTenantLoader.getExtension("averagely");
        int slaveNum = PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE;

        //所有账号
        List<Account> allAccountList = getAllAccountsOfCurrentEnv();

        // Enough surviving slaves: no new slave is chosen, and every usable non-slave becomes a
        // candidate. Example: slaveNum 2, two surviving slaves and usable A, B, C where A and B
        // are those slaves gives candidate C.
        if (slaveNum > 0 && currSlaveNodeSet.size() >= slaveNum){
            //1.指定了从节点数量
            //2.当前从节点数量 >= 指定的从节点数量

            //Candidate Service:
            Set<ServiceInfo> candidateList = getCandidateList(allSortedCandidateList, currSlaveNodeSet);
            Set<ServiceInfo> currSlaveServiceSet = currSlaveNodeSet.stream().map(ElectorNode::getServiceInfo).collect(Collectors.toCollection(HashSet::new));
            //节点分发
            allocateAccountStrategy.allocate(allAccountList, lastMasterNode, getCopySlaveNodeSet(), currMasterNode, currSlaveNodeSet);

            // Fired after allocate so the master node's account map is already in place when it is
            // read.
            fireElectorResultCallback();

            return new ElectorResultWrapper(currMasterNode.getServiceInfo(), currSlaveServiceSet, candidateList);
        }


        //从节点不足时，按顺序从候选实例中补齐从节点，其余作为候选

        //Candidate Service:
        Set<ServiceInfo> candidateList = new HashSet<>(allSortedCandidateList.size());

        // Walks usable instances in list order, skipping surviving slaves; the first ones fill free
        // slave places up to slaveNum and the rest become candidates. Example: slaveNum 2, no
        // surviving slave, usable A, B, C gives slaves A and B and candidate C.
        for(int i = 0; i < allSortedCandidateList.size(); i++) {
            ServiceInfo tempServiceInfo = allSortedCandidateList.get(i).getServiceInfo();
            // Instances that are already slaves are matched by instance id, not by ServiceInfo
            // equality, so they are not added twice.
            if (currSlaveNodeSet.stream().anyMatch(e -> e.getServiceInfo().getInstanceId().equals(tempServiceInfo.getInstanceId()))) {
                continue;
            }
            // With slaveNum at 0 or below this test never passes, so all usable non-slaves become
            // candidates and only surviving slaves remain.
            if (currSlaveNodeSet.size() < slaveNum){
                ElectorNode electorNode = new ElectorNode();
                electorNode.setServiceInfo(tempServiceInfo);
                currSlaveNodeSet.add(electorNode);
            } else {
                candidateList.add(tempServiceInfo);
            }
        }

        Set<ServiceInfo> currSlaveServiceSet = currSlaveNodeSet.stream().map(ElectorNode::getServiceInfo).collect(Collectors.toCollection(HashSet::new));

        //节点分发
        allocateAccountStrategy.allocate(allAccountList, lastMasterNode, getCopySlaveNodeSet(), currMasterNode, currSlaveNodeSet);

        fireElectorResultCallback();

        return new ElectorResultWrapper(currMasterNode.getServiceInfo(), currSlaveServiceSet, candidateList);
    }


    /**
     * Receives the full list of accounts this instance should serve after an election result.
     */
    interface ElectorResultCallback{
        void notify(List<Account> accountList);
    }


    /**
     * 选举结果回调处理（回调策略处理主备分发）
     */
    public static synchronized void fireElectorResultCallback() {

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("fireElectorResultCallback...");
        }

        // Only the first caller builds the callback; compareAndSet stops two first calls from both
        // building it, and synchronized keeps the other from using it before it is built.
        boolean isInit = electorResultCallbackInit.compareAndSet(false, true);
        if (isInit){
            // Logs the account ids when info logging is on, then passes the list as is to
            // DispatchExecutionEnvironmentManager.runEnv.
            electorResultCallback = new ElectorResultCallback() {
                @Override
                public void notify(List<Account> accountList) {
                    if (LOGGER.isInfoEnabled()) {
                        String allAccountList = accountList.stream().map(Account::getAccountId).collect(Collectors.joining(","));
                        LOGGER.info("DispatchExecutionEnvironment start,allAccountList:{}", allAccountList);
                    }

                    DispatchExecutionEnvironmentManager.runEnv(accountList);
                }
            };
        }

        // Candidates hold no accounts: the sources of any accounts dispatched before are stopped.
        if (isCandidateNode()){
            electorResultCallback.notify(new ArrayList<>());
            return;
        }

        // A master serves its own node's map. A slave looks for the slave node with this
        // instance's id. If none matches, or the map is null, notify is not called this time.
        Map<String, List<Account>> tenantId2accountListMap = null;
        if (isMasterNode()){
            tenantId2accountListMap = masterNode.getTenantId2accountListMap();
        } else if (slaveNodeSet.size() > 0){
            for(ElectorNode tempElectorNode : slaveNodeSet){
                if (tempElectorNode.getServiceInfo().getInstanceId().equals(Instance.getInstanceId())){
                    tenantId2accountListMap = tempElectorNode.getTenantId2accountListMap();
                    break;
                }
            }
        }
        if (tenantId2accountListMap != null){
            List<Account> tempAccountList = new ArrayList<>();
            Collection<List<Account>> accountListColl = tenantId2accountListMap.values();
            // Flattens the tenant-grouped lists into one list; the order follows the map's
            // iteration, not account configuration.
            accountListColl.forEach(tempAccountList::addAll);
            electorResultCallback.notify(tempAccountList);
        }
    }




    /**
     * 计算候选：不在从节点中的有效实例
     */
    private static Set<ServiceInfo> getCandidateList(List<ServiceInfoHealthWrapper> allSortedCandidateList, Set<ElectorNode> currSlaveNodeSet) {

        // An empty result is returned when the usable list and the slave set have the same size,
        // on the basis that every usable instance is then already a slave.
        Set<ServiceInfo> candidateList = new HashSet<>(allSortedCandidateList.size());
        if (allSortedCandidateList.size() == currSlaveNodeSet.size()){
            return candidateList;
        }

        // Slave ids are compared as strings, so a usable instance counts as a slave only by
        // matching instance id.
        List<String> slaveInstanceIdList = currSlaveNodeSet
                .stream()
                .map(e -> e.getServiceInfo().getInstanceId())
                .collect(Collectors.toCollection(ArrayList::new));

        for (ServiceInfoHealthWrapper tempServiceInfoHealthWrapper : allSortedCandidateList) {
            if (!slaveInstanceIdList.contains(tempServiceInfoHealthWrapper.getServiceInfo().getInstanceId())) {
                candidateList.add(tempServiceInfoHealthWrapper.getServiceInfo());
            }
        }

        return candidateList;
    }


    /**
     * 获取当前集群所有账号：忽略账号配置顺序
     * 如果配置了账号白名单（mq.pigeon.elector.white.accountids），只返回白名单中的账号
     */
    public static List<Account> getAllAccountsOfCurrentEnv(){
        List<Account> allAccountList =  AccountUtils.getAllAccountsOfCurrentEnv();
        // The whitelist is read from a JVM system property on each call, so it can change without
        // restart.
        String whiteAccountIds = System.getProperty("mq.pigeon.elector.white.accountids");
        if (StringUtils.isEmpty(whiteAccountIds)){
            return allAccountList;
        }

        List<Account> whiteAccountList = new ArrayList<>(allAccountList.size());
        // Ids are split on commas or semicolons and not trimmed. They must be written without
        // spaces, as "a1,a2", for every id to match an account id exactly.
        String[] whiteAccountIdArray = whiteAccountIds.split(",|;");
        List<String> whiteAccountIdList = new ArrayList<>(whiteAccountIdArray.length);
        Collections.addAll(whiteAccountIdList, whiteAccountIdArray);

        for (Account tempAccount : allAccountList) {
            if (whiteAccountIdList.contains(tempAccount.getAccountId())) {
                whiteAccountList.add(tempAccount);
            }
        }

        return whiteAccountList;
    }


    /**
     * 计算分布式系统中各候选实例的健康度，返回可用的实例
     */
    private static List<ServiceInfoHealthWrapper> computeSortedServiceInfoHealthList(
            boolean isMasterChange, ElectorNode lastMasterNode, Set<ElectorNode> currSlaveNodeSet) {

        //1、获取所有实例
        Set<ServiceInfo> allServiceInfoSet = ServiceInfoManager.getCopyAllServiceInfoSet();
        //2、获取候选实例
        Set<ServiceInfo> allCandidateServiceInfoSet = getAllCandidateServiceInfoSet(allServiceInfoSet);
        // The list's order is the iteration order of the candidate set; no sorting is applied
        // here.
        List<ServiceInfoHealthWrapper> netAvailableResultList = new ArrayList<>(allCandidateServiceInfoSet.size());
        Map<String, ServiceInfoHealthWrapper> instanceId2wrapperMap = new HashMap<>(allCandidateServiceInfoSet.size());
        Set<String> candidateIpPortSet = new HashSet<>();

        //3、循环所有候选实例，保存有效实例的健康度，并且拼接有效实例ID
        for(ServiceInfo tempServiceInfo : allCandidateServiceInfoSet){

            // Only instances that pass the checks record their ip:port (see below). An instance
            // that fails does not block a later instance with the same address.
            String ipPort = tempServiceInfo.getIp()+ ":" + tempServiceInfo.getRpcPort();
            //同一ip+port的实例只保留一个，剔除重复项
            if (candidateIpPortSet.contains(ipPort)){
                continue;
            }

            String instanceId = tempServiceInfo.getInstanceId();
            int health = ClusterHealth.getHealth(instanceId);
            HealthLevel healthLevel = HealthLevel.from(health);

            // Health levels other than the four listed are rejected without a ping, because the
            // ping is only evaluated after the health test passes.
            if ((healthLevel == HealthLevel.NORMAL
                    || healthLevel == HealthLevel.BUSY
                    || healthLevel == HealthLevel.OVERLOAD
                    || healthLevel == HealthLevel.ERROR)
                    && ServiceInfoManager.pingPongTest(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(), instanceId)) {
                //a.实例健康度在可用范围内
                //b.rpc接口可以ping-pong通实例

                ServiceInfoHealthWrapper serviceInfoHealthWrapper = new ServiceInfoHealthWrapper(instanceId, health, tempServiceInfo);
                netAvailableResultList.add(serviceInfoHealthWrapper);
                // The map keeps every usable instance, even one later removed from the list as the
                // old master. Slave pruning below goes by this map.
                instanceId2wrapperMap.put(instanceId, serviceInfoHealthWrapper);
                candidateIpPortSet.add(ipPort);
            }
        }


        //MASTER状态变化

        if (isMasterChange){
            //获取指定从机数量
            int slaveNum = PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE;

            // Example: slaveNum 2 with usable A, B and old master M gives A and B. With only M and
            // A usable, M stays in the list.
            if (lastMasterNode != null && netAvailableResultList.size() > slaveNum){
                //可用实例多于从机数量时，排除老master节点
                netAvailableResultList.removeIf(tempServiceInfoWrapper -> tempServiceInfoWrapper.getServiceInfo().getInstanceId().equals(lastMasterNode.getServiceInfo().getInstanceId()));
            }
        }


        //SLAVE节点判断移除：移除不在有效实例中的从节点
        if (instanceId2wrapperMap.size()>0){
            // A slave survives only if its instance id is among the usable instances. If none are
            // usable, all slaves are dropped.
            currSlaveNodeSet.removeIf(tempSlaveNode -> !instanceId2wrapperMap.containsKey(tempSlaveNode.getServiceInfo().getInstanceId()));
        } else {
            currSlaveNodeSet.clear();
        }

        return netAvailableResultList;
    }


    /**
     * Both paths exclude this instance itself. The non-split path removes it from the passed set
     * and returns that same set. The split path builds a new set of the other instances whose
     * appIds contain "pigeon".
     */
    private static Set<ServiceInfo> getAllCandidateServiceInfoSet(Set<ServiceInfo> allServiceInfoSet){
        if (!Instance.isAppSplit()){
            //all in one
            allServiceInfoSet.remove(ServiceInfoManager.getCurrServiceInfo());
            return allServiceInfoSet;
        }

        //应用拆分部署时，过滤掉本实例、无appId或appId中没有pigeon应用的服务实例
        Set<ServiceInfo> allCandidateServiceInfoSet = new HashSet<>(allServiceInfoSet.size());
        for(ServiceInfo tempServiceInfo : allServiceInfoSet){
            if (!tempServiceInfo.getInstanceId().equals(Instance.getInstanceId())
                    && tempServiceInfo.getAppIds() != null
                    && tempServiceInfo.getAppIds().length > 0
                    && Arrays.asList(tempServiceInfo.getAppIds()).contains("pigeon")){

                allCandidateServiceInfoSet.add(tempServiceInfo);
            }
        }

        return allCandidateServiceInfoSet;
    }


    /**
     * Pairs an instance with the health value read when it passed the usability check.
     */
    static class ServiceInfoHealthWrapper {

        private String instanceId;

        private int health;

        private ServiceInfo serviceInfo;

        public ServiceInfoHealthWrapper(String instanceId, int health, ServiceInfo serviceInfo) {
            this.instanceId = instanceId;
            this.health = health;
            this.serviceInfo = serviceInfo;
        }

        public int getHealth() {
            return health;
        }

        @Override
        public String toString() {
            return "ServiceInfoHealthWrapper{" +
                    "instanceId='" + instanceId + '\'' +
                    ", health=" + health +
                    '}';
        }

        public ServiceInfo getServiceInfo() {
            return serviceInfo;
        }
    }




    /**
     * The election outcome returned to the caller. The sets are stored as given, not copied.
     */
    public static class ElectorResultWrapper {

        private ServiceInfo masterService;

        Set<ServiceInfo> slaveServiceSet;

        Set<ServiceInfo> candidateServiceSet;

        public ElectorResultWrapper(ServiceInfo masterService, Set<ServiceInfo> slaveServiceSet, Set<ServiceInfo> candidateServiceSet) {
            this.masterService = masterService;
            this.slaveServiceSet = slaveServiceSet;
            this.candidateServiceSet = candidateServiceSet;
        }

        public ServiceInfo getMasterService() {
            return masterService;
        }

        public Set<ServiceInfo> getSlaveServiceSet() {
            return slaveServiceSet;
        }

        public Set<ServiceInfo> getCandidateServiceSet() {
            return candidateServiceSet;
        }
    }
}

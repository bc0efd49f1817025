/*
 * Feeds pending messages for one account of one biz type into a dispatch stream and keeps queue
 * routing in step with where apps are deployed. init stores the biz type, tenant and account. run
 * then sets up a DB request context, loads the queue tables and entity cache, hands the stream to
 * the biz type's PigeonSchService, starts the account's scheduling and handles queues whose
 * pending messages have no route. Message moves are RouteMoveMessageTask objects, added to the
 * account's TaskContext and then submitted to the scheduler. Outside standalone mode, listeners
 * react to services going up or down and to queue names being cached; cancel removes this
 * account's part.
 */
package kd.bos.pigeon.core.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.pigeon.core.cache.QueueEntityCache;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.sch.PigeonSchService;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.helper.QueueTableHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTodoMessageEntityHelper;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.core.support.instance.ServiceEventListener;
import kd.bos.pigeon.core.support.instance.ServiceEventManager;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.core.task.ErrorStatusResetMessageTask;
import kd.bos.pigeon.core.task.RouteMoveMessageTask;
import kd.bos.pigeon.dispatch.source.DispatchDataStream;
import kd.bos.pigeon.dispatch.source.DispatchSourceFunction;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.tenant.TenantInfo;

/**
 * <pre>
ClassName:PigeonMessageSource
Function:调度场景下，轮询待消费数据源实现类
 * </pre>
 */
public class PigeonMessageSource implements DispatchSourceFunction<PigeonMessageDTO> {

    private static final Log LOGGER = LogFactory.getLog(PigeonMessageSource.class);

    /**
     * 保证服务事件监听器只注册一次
     */
    private final AtomicBoolean isRegistServiceInfoListener = new AtomicBoolean(false);

    /**
     * Guards registCachedQueueNameListener the same way, so calling run again on the same instance
     * registers nothing new.
     */
    private final AtomicBoolean isRegistQueueNameListener = new AtomicBoolean(false);


    private String bizType;

    private TenantInfo tenantInfo;

    private Account account;

    private boolean isCancel = false;

    /*
    静态初始化 只注册一次
     */
    static {
        // Runs once per class load, shared by every source. Whenever PigeonQueueManager reports a
        // queue name without a route, the name is marked in every account's TaskContext of the
        // wrapper's biz type, not just one account.
        PigeonQueueManager.registerNoRouteQueueNameConsumer(new Consumer<PigeonNoRouteQueueNameWrapper>() {
            @Override
            public void accept(PigeonNoRouteQueueNameWrapper noRouteQueueNameWrapper) {
                PigeonSchService tempPigeonSchService = PigeonSchService.get(noRouteQueueNameWrapper.getBizType());
                for (Map.Entry<String, TaskContext> entry : tempPigeonSchService.getServiceContext().getTaskContexts().entrySet()) {
                    TaskContext tempTaskContext = entry.getValue();
                    //标记状态，本调度机器不再对该队列名发送
                    tempTaskContext.markNoRouteQueueName(noRouteQueueNameWrapper.getQueueRealName(), noRouteQueueNameWrapper);
                }
            }
        });
    }

    /**
     * Must run before run or cancel, since both read bizType, tenantInfo and account. The tenant
     * is looked up from the account's tenant id.
     */
    @Override
    public void init(String bizType, Account account) {
        this.bizType = bizType;
        this.tenantInfo = AccountUtils.getTenantByid(account.getTenantId());
        this.account = account;
    }

    @Override
    public void run(DispatchDataStream<PigeonMessageDTO> stream) {
        //执行代理任务，创建db请求上下文
        PigeonRequestContextUtil.createDbRequestContext(this.tenantInfo.getId(), this.account.getAccountId());
        LOGGER.info("tenantId:{},accountId:{} source run...", this.tenantInfo.getId(), this.account.getAccountId());
        //需要加载队列缓存表表信息
        QueueTableHelper.tableInit();
        QueueEntityCache.init(this.tenantInfo.getId(), this.account.getAccountId());
        PigeonSchService pigeonSchService = PigeonSchService.get(bizType);
        // The stream is stored on the biz type's shared ServiceContext before scheduling for this
        // account is initialized.
        pigeonSchService.getServiceContext().setDispatchDataStream(stream);
        //初始化调度线程
        pigeonSchService.initSchByAccountId(this.account.getAccountId());
        IStoreDbConfig storeDbConfig = pigeonSchService.getServiceContext().getStoreDbConfig();
        //初始化 所有no_route的 队列任务---begin
        Set<PigeonNoRouteQueueNameWrapper> dbRouteNoServiceQueueNameSet = QueueTodoMessageEntityHelper.queryDistanctQueueName(PigeonmqFactory.getVhost(), storeDbConfig);
        //启动时初次检测[数据库待消费消息]的队列名是否正常（非部分部署模式）
        if (!Instance.isAppSplit()) {
            //如果是非部分部署模式，则直接备份到队列消息表
            for (PigeonNoRouteQueueNameWrapper tempRouteNoServiceQueueNameWrapper : dbRouteNoServiceQueueNameSet) {
                String tempQueueName = tempRouteNoServiceQueueNameWrapper.getQueueRealName();
                // RequestContext still holds this source's account from the DB context created at
                // the start, so this lookup returns this account's TaskContext.
                TaskContext tempTaskContext
                        = pigeonSchService.getServiceContext().getTaskContexts().get(RequestContext.get().getAccountId());
                RouteMoveMessageTask moveMessageTask = new RouteMoveMessageTask(storeDbConfig.getQueueTodoMessageTable()
                        , storeDbConfig.getQueueMessageTable(), tempQueueName);
                tempTaskContext.getOtherTasks().add(moveMessageTask);
                pigeonSchService.submitTask(moveMessageTask);
            }
        } else {
            //基于服务部分部署判断
            initAppSpiltNoRoute(pigeonSchService
                    , storeDbConfig
                    , dbRouteNoServiceQueueNameSet);
        }
        // 初始化 所有no_route的 队列任务---end

        //注册服务事件监听器
        if (!PigeonConstant.LOCAL_SERVER_STANDALONE) {
            // Both registrations are guarded by compare-and-set flags, so a repeated run on the
            // same instance adds no second listener.
            this.registServiceInfoListener();
            //注册缓存的队列名 监听事件
            this.registCachedQueueNameListener();
        }
    }

    /**
     * In app-split mode, checks each queue name with pending messages for whether its app is
     * deployed on this service. If it is, the no-route mark is cleared, the pending messages are
     * moved back through a RouteMoveMessageTask, and every live service is told by RPC to clear
     * the mark too. If not, the queue is marked no-route here and the wrapper is sent to the
     * others so they mark it as well. For example, a queue for a locally deployed app id is
     * unmarked and moved, while one for an undeployed app id is only marked.
     */
    private void initAppSpiltNoRoute(PigeonSchService pigeonSchService
            , IStoreDbConfig storeDbConfig
            , Set<PigeonNoRouteQueueNameWrapper> dbRouteNoServiceQueueNameSet) {
        // 注册远程和本地队列名
        for (PigeonNoRouteQueueNameWrapper tempRouteNoServiceQueueNameWrapper : dbRouteNoServiceQueueNameSet) {
            String tempAppId = tempRouteNoServiceQueueNameWrapper.getAppId();
            String tempQueueName = tempRouteNoServiceQueueNameWrapper.getQueueRealName();
            if (ServiceLookup.hasDeployedAppId(tempAppId)) {
                //如果最后应用部署者是当前服务，则不再标记，否则将该队列从路由列表中排除
                //将当前调度器的队列任务转移到备份中
                PigeonQueueManager.unmarkNoRouteQueueName(tempQueueName);

                TaskContext tempTaskContext
                        = pigeonSchService.getServiceContext().getTaskContexts().get(RequestContext.get().getAccountId());
                RouteMoveMessageTask moveMessageTask = new RouteMoveMessageTask(storeDbConfig.getQueueTodoMessageTable()
                        , storeDbConfig.getQueueMessageTable(),
                        tempQueueName);
                tempTaskContext.getOtherTasks().add(moveMessageTask);
                pigeonSchService.submitTask(moveMessageTask);

                //通知其他调度,退路由
                if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
                    // In standalone mode only the broadcast is skipped; the local unmark and move
                    // above have already happened.
                    continue;
                }
                // The RPC request context replaces the DB one before the remote calls. It is built
                // from the same tenant and account the current context holds.
                PigeonRequestContextUtil.createRpcRequestContext(RequestContext.get().getTenantId(), RequestContext.get().getAccountId());
                List<ServiceInfo> allServiceInfoList = this.getAllServiceInfoList();
                for (ServiceInfo tempServiceInfo : allServiceInfoList) {
                    // Invokes PigeonQueueManager.unmarkNoRouteQueueName by class and method name
                    // on each service endpoint, once per service in the filtered list.
                    EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(),
                            "kd.bos.mq.pigeon.PigeonQueueManager", "unmarkNoRouteQueueName",
                            new Object[]{tempQueueName});
                }
            } else {
                //如果最后应用部署者不是当前服务，则将该队列从路由列表中排除
                PigeonQueueManager.markNoRouteQueueName(tempRouteNoServiceQueueNameWrapper);
                //通知其他调度,退路由
                if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
                    continue;
                }
                PigeonRequestContextUtil.createRpcRequestContext(RequestContext.get().getTenantId(), RequestContext.get().getAccountId());
                List<ServiceInfo> allServiceInfoList = this.getAllServiceInfoList();
                for (ServiceInfo tempServiceInfo : allServiceInfoList) {
                    // Remote services run mserviceMarkNoRouteQueueName and receive the whole
                    // wrapper, not just the queue name.
                    EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(),
                            "kd.bos.mq.pigeon.PigeonQueueManager", "mserviceMarkNoRouteQueueName",
                            new Object[]{tempRouteNoServiceQueueNameWrapper});
                }
            }
        }
    }


    /**
     * Registers only in app-split mode and at most once per instance. The listener name is built
     * from the account id, and cancel removes it by that same name.
     */
    private void registServiceInfoListener() {
        if (Instance.isAppSplit()
                && this.isRegistServiceInfoListener.compareAndSet(false, true)) {
            //注册服务事件
            ServiceEventManager.registerListener("pigeon_source_" + this.account.getAccountId(), new ServiceEventListener() {
                @Override
                public void serviceUp(kd.bos.pigeon.core.support.instance.ServiceInfo pigeonServiceInfo) {
                    //创建远程rpc调用请求上下文
                    String innerAccountId = PigeonMessageSource.this.account.getAccountId();
                    // Each callback first sets its own RPC request context for this source's
                    // account, looked up again by account id.
                    PigeonRequestContextUtil.createRpcRequestContext(AccountUtils.getAccountById(innerAccountId).getTenantId(), innerAccountId);
                    String instanceId = pigeonServiceInfo.getInstanceId();
                    LOGGER.info(instanceId + " up");
                    String[] upAppIds = pigeonServiceInfo.getAppIds();
                    try {
                        List<String> upAppIdList = Arrays.asList(upAppIds);
                        Collection<PigeonSchService> allBiztypePigeonSchService = PigeonSchService.getAllPigeonSchService();
                        // For every biz type that has a task context for this account, each
                        // no-route queue whose app id belongs to the instance that came up is
                        // unmarked, its pending messages are moved back, and the unmark is
                        // broadcast. For example, an instance coming up with app ids a and b
                        // releases queues marked for a or b, but not those for c.
                        for (PigeonSchService tempPigeonSchService : allBiztypePigeonSchService) {
                            TaskContext tempTaskContext = tempPigeonSchService.getServiceContext().getTaskContexts().get(innerAccountId);
                            if (tempTaskContext == null) {
                                continue;
                            }
                            for (PigeonNoRouteQueueNameWrapper tempNoRouteQueueNameWrapper : tempTaskContext
                                    .getQueueName2noRouteQueueNameWrapperMap().values()) {
                                String tempQueueName = tempNoRouteQueueNameWrapper.getQueueRealName();
                                String tempAppId = tempNoRouteQueueNameWrapper.getAppId();
                                if (upAppIdList.contains(tempAppId)) {
                                    //退出路由
                                    PigeonQueueManager.unmarkNoRouteQueueName(tempQueueName);
                                    //将当前调度器的队列任务转移到备份中
                                    IStoreDbConfig storeDbConfig = tempPigeonSchService.getServiceContext().getStoreDbConfig();
                                    RouteMoveMessageTask moveMessageTask = new RouteMoveMessageTask(storeDbConfig.getQueueTodoMessageTable()
                                            , storeDbConfig.getQueueMessageTable(), tempQueueName);
                                    tempTaskContext.getOtherTasks().add(moveMessageTask);
                                    tempPigeonSchService.submitTask(moveMessageTask);
                                    //广播其他机器
                                    if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
                                        // This continue skips only the broadcast for the current
                                        // queue; the remaining no-route queues are still
                                        // processed.
                                        continue;
                                    }
                                    //通知其他调度,退路由
                                    List<ServiceInfo> allServiceInfoList = PigeonMessageSource.this.getAllServiceInfoList();
                                    for (ServiceInfo tempServiceInfo : allServiceInfoList) {
                                        EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(),
                                                "kd.bos.mq.pigeon.PigeonQueueManager", "unmarkNoRouteQueueName",
                                                new Object[]{tempQueueName});
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception ends the handling of this event for all remaining biz
                        // types and queues, and is logged with the account and app ids.
                        LOGGER.error("PigeonMessageSource#serviceUp error,accountId={},upAppIds={}"
                                , innerAccountId
                                , upAppIds
                                , e);
                    }
                }

                @Override
                public void serviceDown(kd.bos.pigeon.core.support.instance.ServiceInfo pigeonServiceInfo) {
                    //创建db请求上下文
                    String innerAccountId = PigeonMessageSource.this.account.getAccountId();
                    // Uses a DB request context rather than an RPC one, because no remote call
                    // follows in this callback.
                    PigeonRequestContextUtil.createDbRequestContext(AccountUtils.getAccountById(innerAccountId).getTenantId(), innerAccountId);
                    String downInstanceId = pigeonServiceInfo.getInstanceId();
                    LOGGER.info(downInstanceId + " down");
                    try {
                        Collection<PigeonSchService> allBiztypePigeonSchService = PigeonSchService.getAllPigeonSchService();
                        for (PigeonSchService tempPigeonSchService : allBiztypePigeonSchService) {
                            TaskContext tempTaskContext = tempPigeonSchService.getServiceContext().getTaskContexts().get(innerAccountId);
                            if (tempTaskContext == null) {
                                continue;
                            }
                            // One reset task is created per biz type that has a task context for
                            // this account, each carrying the id of the instance that went down.
                            ErrorStatusResetMessageTask errorStatusResetMessageTask = new ErrorStatusResetMessageTask(downInstanceId);
                            tempTaskContext.getOtherTasks().add(errorStatusResetMessageTask);
                            tempPigeonSchService.submitTask(errorStatusResetMessageTask);
                        }
                    } catch (Exception e) {
                        LOGGER.error("PigeonMessageSource#serviceDown error,accountId={},downInstanceId={}"
                                , innerAccountId
                                , downInstanceId
                                , e);
                    }
                }
            });
        }
    }

    /**
     * Registers, once per instance, a listener that PigeonQueueManager notifies when it caches a
     * queue name. cancel removes it using the same account-based name.
     */
    private void registCachedQueueNameListener() {
        if (this.isRegistQueueNameListener.compareAndSet(false, true)) {
            PigeonQueueManager.registerQueueNameListener("pigeon_source_" + this.account.getAccountId(), new PigeonQueueManager.QueueNameCachedListener() {
                @Override
                public void cacheQueueName(String queueName) {
                    //创建远程rpc调用请求上下文
                    String innerAccountId = PigeonMessageSource.this.account.getAccountId();
                    try {
                        PigeonRequestContextUtil.createRpcRequestContext(AccountUtils.getAccountById(innerAccountId).getTenantId(), innerAccountId);

                        Collection<PigeonSchService> allBiztypePigeonSchService = PigeonSchService.getAllPigeonSchService();
                        for (PigeonSchService tempPigeonSchService : allBiztypePigeonSchService) {
                            TaskContext tempTaskContext = tempPigeonSchService.getServiceContext().getTaskContexts().get(innerAccountId);
                            // Only names in this account's no-route set matter. For each matching
                            // biz type, the mark is cleared, pending messages are moved back, and
                            // the other services are told to unmark. Caching a name not in the set
                            // does nothing.
                            if (tempTaskContext == null || !tempTaskContext.getNoRouteQueueNameSet().contains(queueName)) {
                                continue;
                            }
                            //说明该队列是本调度机器下 不再需要用的不能路由到消息的队列名
                            //退出路由
                            LOGGER.info("cacheQueueName:{}", queueName);
                            PigeonQueueManager.unmarkNoRouteQueueName(queueName);
                            //将当前调度器的队列任务转移到备份中
                            IStoreDbConfig storeDbConfig = tempPigeonSchService.getServiceContext().getStoreDbConfig();
                            RouteMoveMessageTask moveMessageTask = new RouteMoveMessageTask(storeDbConfig.getQueueTodoMessageTable()
                                    , storeDbConfig.getQueueMessageTable(), queueName);
                            tempTaskContext.getOtherTasks().add(moveMessageTask);
                            tempPigeonSchService.submitTask(moveMessageTask);
                            //广播其他机器
                            if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
                                continue;
                            }
                            //通知其他调度,退路由
                            List<ServiceInfo> allServiceInfoList = PigeonMessageSource.this.getAllServiceInfoList();
                            for (ServiceInfo tempServiceInfo : allServiceInfoList) {
                                EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(),
                                        "kd.bos.mq.pigeon.PigeonQueueManager", "unmarkNoRouteQueueName",
                                        new Object[]{queueName});
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("PigeonMessageSource#cacheQueueName error,accountId={},cacheQueueName={}", innerAccountId, queueName, e);
                    }
                }

                // Removing a cached queue name needs no routing change here.
                @Override
                public void removeQueueName(String queueName) {
                    //do nothing
                }
            });
        }
    }


    /**
     * Works on a copy of the service list, so removeIf never changes the factory's own list. A
     * service is dropped only when it is not a gateway and ServiceInfoManager does not know its
     * instance id; gateways are kept either way. For example, a non-gateway missing from
     * ServiceInfoManager is dropped, while a gateway missing from it stays.
     */
    private List<ServiceInfo> getAllServiceInfoList() {
        List<ServiceInfo> copyAllServiceInfoList = new ArrayList<>(ServiceInfoFactory.get().getServiceList());
        copyAllServiceInfoList.removeIf(tempServiceInfo -> {
            //移除已经宕机的服务信息(以pigeon注册服务信息为准)
            boolean serviceInfoAlive = ServiceInfoManager.getServiceInfoByInstanceId(tempServiceInfo.getInstanceId()) != null;
            return !tempServiceInfo.isGateWay() && !serviceInfoAlive;
        });
        return copyAllServiceInfoList;
    }

    @Override
    public void cancel() {
        // Stops this account's scheduling; the biz type's scheduling service goes on for the other
        // accounts. The listener names must match the "pigeon_source_" plus account id used at
        // registration, or the listeners stay registered.
        this.isCancel = true;
        String accountId = this.account.getAccountId();
        LOGGER.info("tenantId:{},accountId:{} source stop...", this.tenantInfo.getId(), this.account.getAccountId());
        PigeonSchService.get(bizType).stopSchByAccountId(accountId);
        //注销事件
        ServiceEventManager.removeListener("pigeon_source_" + accountId);
        PigeonQueueManager.removeQueueNameListener("pigeon_source_" + accountId);
    }
}

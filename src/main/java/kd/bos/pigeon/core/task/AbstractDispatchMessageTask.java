/*
 * Base for tasks that turn stored queue messages into dispatch jobs and then react to failed
 * dispatches. filterAndconvertDTOList drops messages whose scheduled time is still in the future.
 * It wraps the rest into DispatchTaskDTO objects, adding each queue's region and app id looked up
 * for the current tenant and account. After dispatch, handleDispatchResult runs the filter, route
 * and RPC failure hooks in that order unless the result type is ALL; only the route hook has a
 * body here. Route failures are counted per queue in a map owned by the task instance. A queue
 * that reaches ten counts is marked no-route locally and on every listed service, recorded in the
 * task context, and handed to a move task.
 */
package kd.bos.pigeon.core.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.pigeon.core.cache.QueueEntityCache;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.sch.PigeonSchMgr;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueEntity;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.support.MessageTable;
import kd.bos.pigeon.dispatch.support.DispatchJobResult;
import kd.bos.pigeon.dispatch.support.DispatchJobResultType;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

public abstract class AbstractDispatchMessageTask extends Task {

    /**
     * Per real queue name, counts the calls of handleFailRoute that reported a route failure for
     * that queue; it lives as long as the task instance, so counts add up across runs until a
     * marking resets them to zero.
     */
    private final Map<String, AtomicInteger> noConsumerQueueNames2countMap = new HashMap<>();

    /**
     * Returns one DTO per message that is due, in input order; capacity is sized for the whole
     * input even though some entries may be skipped. Queue metadata comes from QueueEntityCache
     * keyed by the tenant and account of RequestContext.get(), so a request context must be
     * present.
     */
    protected List<DispatchTaskDTO<PigeonMessageDTO>> filterAndconvertDTOList(List<QueueMessageEntity> entityList) {
        List<DispatchTaskDTO<PigeonMessageDTO>> dtoList = new ArrayList<>(entityList.size());
        Date currDate = new Date();
        for (QueueMessageEntity tempMessageEntity : entityList) {
            // 比较时间，过滤掉
            if (currDate.before(tempMessageEntity.getSchTime())) {
                // A message not yet due is skipped and not returned, e.g. schTime 10:05 checked at
                // 10:00 makes before() true.
                continue;
            }
            PigeonMessageDTO tempMessageDTO = new PigeonMessageDTO();
            tempMessageDTO.setId(tempMessageEntity.getId());
            // One cache lookup per message; the queue's region and app id are copied onto both the
            // message DTO and the task DTO that wraps it.
            QueueEntity queueEntity = QueueEntityCache.getQueueEntity(RequestContext.get().getTenantId(),
                    RequestContext.get().getAccountId(), tempMessageEntity.getQueueName());
            tempMessageDTO.setRegion(queueEntity.getRegion());
            tempMessageDTO.setAppId(queueEntity.getAppId());
            tempMessageDTO.setQueueName(tempMessageEntity.getQueueName());
            tempMessageDTO.setSchTime(tempMessageEntity.getSchTime());
            tempMessageDTO.setStatus(tempMessageEntity.getStatus());
            // Records the general message table as the source table of this message.
            tempMessageDTO.setMessageTable(MessageTable.GENERAL.getDesc());

            // The entity id doubles as the task id; handleFailRoute later reads app id and queue
            // name from this wrapper, not from the payload.
            DispatchTaskDTO<PigeonMessageDTO> dispatchTaskDTO = new DispatchTaskDTO<>(tempMessageDTO, tempMessageEntity.getId());
            dispatchTaskDTO.setQueueName(tempMessageDTO.getQueueName());
            dispatchTaskDTO.setRegion(queueEntity.getRegion());
            dispatchTaskDTO.setAppId(queueEntity.getAppId());
            dtoList.add(dispatchTaskDTO);
        }
        return dtoList;
    }

    /**
     * Result type ALL means every task succeeded, so no hook runs and hooks only ever see jobs
     * with some failure.
     */
    protected void handleDispatchResult(IStoreDbConfig storeDbConfig, DispatchJobResult<PigeonMessageDTO> jobResult) {
        DispatchJobResultType jobResultType = jobResult.getJobResultType();
        if (jobResultType == DispatchJobResultType.ALL) {
            return;
        }

        // Order is filter, route, then RPC; the filter and RPC hooks are empty here and can be
        // overridden by subclasses.
        handleFailFilter(storeDbConfig, jobResult);
        handleFailRoute(storeDbConfig, jobResult);
        handleFailRpc(storeDbConfig, jobResult);
    }

    protected void handleFailFilter(IStoreDbConfig storeDbConfig, DispatchJobResult<PigeonMessageDTO> jobResult) {
    }

    /**
     * Repeats the ALL check because it can be called directly, as BigMessageTask does, without
     * going through handleDispatchResult.
     */
    protected void handleFailRoute(IStoreDbConfig storeDbConfig, DispatchJobResult<PigeonMessageDTO> jobResult) {
        DispatchJobResultType jobResultType = jobResult.getJobResultType();
        if (jobResultType == DispatchJobResultType.ALL) {
            return;
        }

        List<? extends DispatchTaskResultVO<?>> resultList = jobResult.getResultList();
        // Collecting into a set means wrappers that compare equal are counted once per call,
        // however many messages of that queue failed.
        Set<PigeonNoRouteQueueNameWrapper> noRouteQueueNameWrapperSet = new HashSet<>();
        for (DispatchTaskResultVO<?> tempResultVO : resultList) {
            // Only the two route failure kinds, no service and no consumer, are counted; every
            // other failure kind is ignored here.
            if (tempResultVO.getFailTranformation() != DispatchTaskResultVO.DispatchTaskFailTranformation.ROUTE_NOSERVICE
                    && tempResultVO.getFailTranformation() != DispatchTaskResultVO.DispatchTaskFailTranformation.ROUTE_NOCONSUMER) {
                continue;
            }
            String appId = tempResultVO.getDispatchTaskDTO().getAppId();
            String queueName = tempResultVO.getDispatchTaskDTO().getQueueName();
            // The wrapper carries the store's bizType along with app id and queue name.
            noRouteQueueNameWrapperSet.add(new PigeonNoRouteQueueNameWrapper(storeDbConfig.bizType(), appId, queueName));
        }
        TaskContext taskContext = ServiceContext.getCurrent().getCurrTaskContext();
        for (PigeonNoRouteQueueNameWrapper tempNoRouteQueueNameWrapper : noRouteQueueNameWrapperSet) {
            String tempQueueName = tempNoRouteQueueNameWrapper.getQueueRealName();
            // The counter starts at zero on first sight of a queue; e.g. a queue failing in ten
            // successive calls reaches 10 on the tenth and triggers the marking below.
            AtomicInteger count = noConsumerQueueNames2countMap.computeIfAbsent(tempQueueName, key -> new AtomicInteger(0));
            // A queue already in the context's no-route set is not marked again, whatever its
            // count.
            count.incrementAndGet();
            // 做一个计数判断
            if (count.get() >= 10 && !taskContext.getNoRouteQueueNameSet().contains(tempQueueName)) {
                //加入本地路由器并集到所有mservice
                PigeonQueueManager.markNoRouteQueueName(tempNoRouteQueueNameWrapper);
                // The local mark above covers this node; here the same wrapper is pushed by RPC to
                // every service in the service list, addressed by class and method name strings.
                List<ServiceInfo> allServiceInfoList = ServiceInfoFactory.get().getServiceList();
                for (ServiceInfo tempServiceInfo : allServiceInfoList) {
                    EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(), "kd.bos.mq.pigeon.PigeonQueueManager", "mserviceMarkNoRouteQueueName", new Object[]{tempNoRouteQueueNameWrapper});
                }
                //加入到taskContext
                taskContext.markNoRouteQueueName(tempQueueName, tempNoRouteQueueNameWrapper);
                //并起一个rounte task，把queue name对应的队列消息和todo队列消息移到到queue table上
                RouteMoveMessageTask moveMessageTask = new RouteMoveMessageTask(storeDbConfig.getQueueMessageTable(), storeDbConfig.getQueueTodoMessageTable(), tempQueueName);
                taskContext.getOtherTasks().add(moveMessageTask);
                PigeonSchMgr.getCurrent().submitTask(moveMessageTask);
                // After a marking the count starts again from zero.
                count.set(0);
            }
        }
    }

    /**
     * Empty by default; an override receives only jobs that were not fully successful.
     */
    protected void handleFailRpc(IStoreDbConfig storeDbConfig, DispatchJobResult<PigeonMessageDTO> jobResult) {
    }
}

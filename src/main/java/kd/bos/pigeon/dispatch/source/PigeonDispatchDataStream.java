/*
 * Routes each task to one instance from PigeonQueueManager's set for its queue, then calls that
 * instance's mserviceDispatch by RPC with the task data. Each task gets one DispatchTaskResultVO,
 * collected into a DispatchJobResult. A failed route or call is recorded as a failure kind instead
 * of thrown, so one bad task never stops the rest of the list. The set is fetched again for every
 * task, so instance changes during a job take effect at once.
 */
package kd.bos.pigeon.dispatch.source;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.dispatch.support.DispatchJobResult;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO.DispatchTaskFailTranformation;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

/**
 * Sends each message by RPC to the PigeonConsumerManager of an instance that consumes its queue.
 */
public class PigeonDispatchDataStream implements DispatchDataStream<PigeonMessageDTO> {

    private static final Log LOGGER = LogFactory.getLog(PigeonDispatchDataStream.class);

    /**
     * Each task goes to one instance of its queue, picked at random.
     */
    @Override
    public DispatchJobResult<PigeonMessageDTO> collection(List<DispatchTaskDTO<PigeonMessageDTO>> taskList) {
        List<DispatchTaskResultVO<PigeonMessageDTO>> resultList = new ArrayList<>(taskList.size());
        for (DispatchTaskDTO<PigeonMessageDTO> task : taskList) {
            List<ServiceInfo> serviceInfoList = getQueueServiceInfoList(task.getQueueName());
            // Random choice spreads load with no shared counter. An empty list routes to null,
            // which becomes ROUTE_NOSERVICE.
            ServiceInfo serviceInfo = serviceInfoList.isEmpty() ? null : serviceInfoList.get(ThreadLocalRandom.current().nextInt(serviceInfoList.size()));
            resultList.add(send(task, serviceInfo));
        }
        return new DispatchJobResult<>(resultList);
    }

    /**
     * Batch i goes to instance i modulo the number of the queue's instances.
     */
    @Override
    public DispatchJobResult<PigeonMessageDTO> broadcastCollection(List<DispatchTaskDTO<PigeonMessageDTO>> taskList, int batchSize) {
        List<DispatchTaskResultVO<PigeonMessageDTO>> resultList = new ArrayList<>(taskList.size());
        for (int i = 0; i < taskList.size(); i++) {
            DispatchTaskDTO<PigeonMessageDTO> task = taskList.get(i);
            List<ServiceInfo> serviceInfoList = getQueueServiceInfoList(task.getQueueName());
            // batchSize must be positive, or the division throws. For example, with batchSize 2
            // and three instances, tasks 0 and 1 go to instance 0, tasks 2 and 3 to instance 1,
            // tasks 4 and 5 to instance 2, and tasks 6 and 7 to instance 0 again. The order
            // follows the list copied from the set.
            ServiceInfo serviceInfo = serviceInfoList.isEmpty() ? null : serviceInfoList.get(i / batchSize % serviceInfoList.size());
            resultList.add(send(task, serviceInfo));
        }
        return new DispatchJobResult<>(resultList);
    }

    private List<ServiceInfo> getQueueServiceInfoList(String queueName) {
        Set<ServiceInfo> serviceInfoSet = PigeonQueueManager.getQueueServiceInfoSet(queueName);
        // A queue with no set yields an empty list, so no instance is picked.
        return serviceInfoSet == null ? new ArrayList<>() : new ArrayList<>(serviceInfoSet);
    }

    private DispatchTaskResultVO<PigeonMessageDTO> send(DispatchTaskDTO<PigeonMessageDTO> task, ServiceInfo serviceInfo) {
        if (serviceInfo == null) {
            return new DispatchTaskResultVO<>(task, DispatchTaskFailTranformation.ROUTE_NOSERVICE);
        }
        try {
            Object accepted = EndPointInvokeServiceHelper.invoke(serviceInfo.getIp(), serviceInfo.getRpcPort(),
                    "kd.bos.mq.pigeon.PigeonConsumerManager", "mserviceDispatch", new Object[]{task.getData()});
            // A null reply means the instance has no consumer for the queue.
            if (accepted == null) {
                return new DispatchTaskResultVO<>(task, DispatchTaskFailTranformation.ROUTE_NOCONSUMER);
            }
            // true succeeds with no failure kind and false becomes FILTER. A reply that is not a
            // Boolean throws ClassCastException, which the catch below records as RPC.
            return new DispatchTaskResultVO<>(task, (Boolean) accepted ? null : DispatchTaskFailTranformation.FILTER);
        } catch (RuntimeException e) {
            // Logged and recorded, not rethrown, so the loop goes on with the next task.
            LOGGER.warn("dispatch to {} failed,queueName={}", serviceInfo.getInstanceId(), task.getQueueName(), e);
            return new DispatchTaskResultVO<>(task, DispatchTaskFailTranformation.RPC);
        }
    }
}

/*
 * Implementations return a DispatchJobResult for the given task list. The two methods differ in
 * how each task's target instance is picked.
 */
package kd.bos.pigeon.dispatch.source;

import java.util.List;

import kd.bos.pigeon.dispatch.support.DispatchJobResult;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * Hands dispatch tasks to the instances that consume their queues.
 */
public interface DispatchDataStream<T> {

    DispatchJobResult<T> collection(List<DispatchTaskDTO<T>> taskList);

    /**
     * Spreads batches of batchSize tasks over all the instances of their queue.
     */
    DispatchJobResult<T> broadcastCollection(List<DispatchTaskDTO<T>> taskList, int batchSize);
}

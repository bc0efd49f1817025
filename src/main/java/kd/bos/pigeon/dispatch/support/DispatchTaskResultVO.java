/*
 * Built by PigeonDispatchDataStream.send for each task. DispatchJobResult counts the successes.
 */
package kd.bos.pigeon.dispatch.support;

import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * The result of dispatching one task: a success, or the kind of failure.
 */
public class DispatchTaskResultVO<T> {

    /**
     * send picks one kind per failed task: no instance found, null reply, false reply, or an
     * exception during the call.
     */
    public enum DispatchTaskFailTranformation {
        /** No instance consumes the queue. */
        ROUTE_NOSERVICE,
        /** The chosen instance has no consumer for the queue. */
        ROUTE_NOCONSUMER,
        /** The consumer refused the message. */
        FILTER,
        /** The call failed. */
        RPC
    }

    private final DispatchTaskDTO<T> dispatchTaskDTO;
    private final DispatchTaskFailTranformation failTranformation;

    /**
     * A null failTranformation is a success.
     */
    public DispatchTaskResultVO(DispatchTaskDTO<T> dispatchTaskDTO, DispatchTaskFailTranformation failTranformation) {
        this.dispatchTaskDTO = dispatchTaskDTO;
        this.failTranformation = failTranformation;
    }

    public boolean isSuccess() {
        // Success depends only on the absence of a failure kind.
        return failTranformation == null;
    }

    public DispatchTaskDTO<T> getDispatchTaskDTO() {
        return dispatchTaskDTO;
    }

    public DispatchTaskFailTranformation getFailTranformation() {
        return failTranformation;
    }
}

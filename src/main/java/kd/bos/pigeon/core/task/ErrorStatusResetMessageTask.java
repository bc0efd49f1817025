/*
 * Each periodic run asks the message table which instances hold RUNNING rows in the vhost. Any
 * instance missing from ServiceInfoManager's last registry read has its rows turned back to READY,
 * so another instance can claim them again through updateRunning. Built with an id, the task
 * resets that one instance without checking liveness, then removes itself from PigeonSchMgr.
 */
package kd.bos.pigeon.core.task;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.sch.PigeonSchMgr;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;

/**
 * Makes messages left RUNNING by an instance that is no longer alive due again. Made with null it
 * runs periodically for every dead instance; made with an instance id it runs once for that one.
 */
public class ErrorStatusResetMessageTask extends Task {

    private static final Log LOGGER = LogFactory.getLog(ErrorStatusResetMessageTask.class);

    private final String instanceId;

    public ErrorStatusResetMessageTask(String instanceId) {
        this.instanceId = instanceId;
        // An interval of 0 stops the scheduler from resubmitting, so an id-bound task runs once.
        setInterval(instanceId == null ? PigeonConstant.MQ_PIGEON_TASK_ERRORSTATUSRESET_INTERVAL_VALUE : 0);
    }

    @Override
    public void doRun() {
        IStoreDbConfig storeDbConfig = ServiceContext.getCurrent().getStoreDbConfig();
        if (instanceId != null) {
            reset(storeDbConfig, instanceId);
            // Removes itself so the scheduler does not keep this one-shot task.
            PigeonSchMgr.getCurrent().removeTask(this);
            return;
        }
        for (String tempInstanceId : QueueMessageEntityHelper.queryRunningInstanceIdList(PigeonmqFactory.getVhost(), storeDbConfig)) {
            // An id absent from the last registry read counts as dead.
            if (ServiceInfoManager.getServiceInfoByInstanceId(tempInstanceId) == null) {
                reset(storeDbConfig, tempInstanceId);
            }
        }
    }

    private void reset(IStoreDbConfig storeDbConfig, String deadInstanceId) {
        int resetSize = QueueMessageEntityHelper.resetRunningStatus(PigeonmqFactory.getVhost(), storeDbConfig, deadInstanceId);
        // Logs how many rows came back to READY for that instance.
        LOGGER.info("ErrorStatusResetMessageTask,instanceId={},resetSize={}", deadInstanceId, resetSize);
    }

    @Override
    public String getName() {
        // The name includes the id, or null for the periodic task, so logs tell the two kinds
        // apart.
        return this.getClass().getSimpleName() + "(" + instanceId + ")";
    }
}

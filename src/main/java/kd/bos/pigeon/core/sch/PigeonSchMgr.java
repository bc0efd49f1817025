/*
 * Gives a running task access to its scheduler through a thread-local holder that the scheduler
 * sets on each pool thread. submitTask hands a task to PigeonSch with the task's own interval, and
 * removeTask stops rescheduling by setting the interval to 0. addBigMsgLoader starts at most one
 * BigMessageTask per queue of the current account. Every account lookup goes through the
 * ServiceContext, and so through the thread's current RequestContext.
 */
package kd.bos.pigeon.core.sch;

import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.task.BigMessageTask;
import kd.bos.pigeon.core.task.Task;

/**
 * What a running task may ask of its scheduler. The scheduler sets it on each pool thread before a
 * task runs.
 */
public class PigeonSchMgr {

    /**
     * Null on any thread where setCurrent has not been called.
     */
    private static final ThreadLocal<PigeonSchMgr> current = new ThreadLocal<>();

    private final PigeonSch pigeonSch;
    private final ServiceContext serviceContext;

    public PigeonSchMgr(PigeonSch pigeonSch, ServiceContext serviceContext) {
        this.pigeonSch = pigeonSch;
        this.serviceContext = serviceContext;
    }

    public static PigeonSchMgr getCurrent() {
        return current.get();
    }

    public static void setCurrent(PigeonSchMgr pigeonSchMgr) {
        current.set(pigeonSchMgr);
    }

    public void submitTask(Task task) {
        // The interval is read at the moment of submission.
        pigeonSch.submit(task, task.getInterval());
    }

    public void removeTask(Task task) {
        removeTask(task, null);
    }

    /**
     * The task is not scheduled again after its current run; the callback runs at once.
     */
    public void removeTask(Task task, Runnable callback) {
        task.setInterval(0);
        TaskContext taskContext = getTaskContext();
        // With no account context only the interval changes, and the task stays in whatever set
        // holds it.
        if (taskContext != null) {
            taskContext.getOtherTasks().remove(task);
        }
        if (callback != null) {
            // The callback runs on the calling thread right away, possibly while the task's last
            // run is still in progress.
            callback.run();
        }
    }

    /**
     * Starts a BigMessageTask for the queue, unless the queue already has one.
     */
    public void addBigMsgLoader(String queueName) {
        TaskContext taskContext = getTaskContext();
        // Unlike removeTask, this does not check for null, so it needs an account context; without
        // one it throws NullPointerException.
        if (taskContext.getBigQueueNameSet().add(queueName)) {
            BigMessageTask bigMessageTask = new BigMessageTask(queueName);
            // The task joins otherTasks before it is submitted, so removeTask can find it from its
            // first run on.
            taskContext.getOtherTasks().add(bigMessageTask);
            submitTask(bigMessageTask);
        }
    }

    /**
     * The task context of the current RequestContext's account.
     */
    public TaskContext getTaskContext() {
        return serviceContext.getCurrTaskContext();
    }
}

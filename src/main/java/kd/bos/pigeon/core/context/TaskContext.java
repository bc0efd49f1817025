/*
 * Holds the mutable state that one account's scheduling shares across threads, so every field is
 * atomic, volatile or a concurrent collection. The state moves through compare-and-set, so only
 * one caller wins a transition. The general task is a single reference, while the big-message and
 * other tasks are kept in a set. Marking or unmarking a no-route queue also stamps the change
 * time, which readers can compare to tell whether the no-route set has changed since they last
 * looked.
 */
package kd.bos.pigeon.core.context;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.task.GeneralMessageTask;
import kd.bos.pigeon.core.task.Task;
import kd.bos.pigeon.core.task.TaskState;

/**
 * Scheduling state of one account: its tasks, and the queues it treats as no-route or big.
 */
public class TaskContext {

    /**
     * Starts RUNNING; use cmpAndSetState when two threads may try the same transition, because
     * setState overwrites the state without checking it.
     */
    private final AtomicReference<TaskState> state = new AtomicReference<>(TaskState.RUNNING);

    private volatile GeneralMessageTask generalMsgTask;

    /**
     * PigeonSchMgr.addBigMsgLoader adds to this set and removeTask removes from it.
     */
    private final Set<Task> otherTasks = ConcurrentHashMap.newKeySet();

    private final Map<String, PigeonNoRouteQueueNameWrapper> queueName2noRouteQueueNameWrapperMap = new ConcurrentHashMap<>();

    /**
     * add returns false for a name already present, and addBigMsgLoader relies on that to start
     * only one BigMessageTask per queue.
     */
    private final Set<String> bigQueueNameSet = ConcurrentHashMap.newKeySet();

    /**
     * Time of the last no-route mark or unmark.
     */
    private volatile long queueStateChangeTime = 0L;

    public TaskState getState() {
        return state.get();
    }

    public void setState(TaskState state) {
        this.state.set(state);
    }

    public boolean cmpAndSetState(TaskState expect, TaskState update) {
        // Succeeds only when the current state is expect, so of two threads racing from the same
        // state only one gets true.
        return state.compareAndSet(expect, update);
    }

    public GeneralMessageTask getGeneralMsgTask() {
        return generalMsgTask;
    }

    public void setGeneralMsgTask(GeneralMessageTask generalMsgTask) {
        this.generalMsgTask = generalMsgTask;
    }

    public Set<Task> getOtherTasks() {
        return otherTasks;
    }

    /**
     * A live view of the marked queue names.
     */
    public Set<String> getNoRouteQueueNameSet() {
        // Removing a name through this view also removes its wrapper, but leaves
        // queueStateChangeTime as it was.
        return queueName2noRouteQueueNameWrapperMap.keySet();
    }

    public Map<String, PigeonNoRouteQueueNameWrapper> getQueueName2noRouteQueueNameWrapperMap() {
        return queueName2noRouteQueueNameWrapperMap;
    }

    public void markNoRouteQueueName(String queueName, PigeonNoRouteQueueNameWrapper wrapper) {
        queueName2noRouteQueueNameWrapperMap.put(queueName, wrapper);
        // The stamp is set after the map change, so a reader that sees the new time also sees the
        // change.
        queueStateChangeTime = System.currentTimeMillis();
    }

    public void unmarkNoRouteQueueName(String queueName) {
        queueName2noRouteQueueNameWrapperMap.remove(queueName);
        queueStateChangeTime = System.currentTimeMillis();
    }

    public Set<String> getBigQueueNameSet() {
        return bigQueueNameSet;
    }

    public long getQueueStateChangeTime() {
        return queueStateChangeTime;
    }
}

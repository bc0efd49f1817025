/*
 * Keeps one scheduler service per business type and manages per-account periodic tasks on it. get
 * builds a service on first use, resolving the store configuration extension for the type and
 * creating a PigeonSch with a thread limit of 20. Account registration in the shared
 * ServiceContext drives scheduling: the first initSchByAccountId for an account submits its
 * error-reset, clear and general-message tasks, later calls and notifyToLoadMsg wake a non-RUNNING
 * account by resubmitting its general task, and stopSchByAccountId unregisters the account and
 * stops its tasks from repeating.
 */
package kd.bos.pigeon.core.sch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.extension.ExtensionFactory;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.store.cache.PigeonCache;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.task.ClearMessageTask;
import kd.bos.pigeon.core.task.ErrorStatusResetMessageTask;
import kd.bos.pigeon.core.task.GeneralMessageTask;
import kd.bos.pigeon.core.task.Task;
import kd.bos.pigeon.core.task.TaskState;

public class PigeonSchService {

    /**
     * Each entry is created inside computeIfAbsent, so concurrent get calls for one type build a
     * single service.
     */
    private static final Map<String, PigeonSchService> bizType2schServiceMap = new ConcurrentHashMap<>(4);
    private final String bizType;
    private PigeonSch pigeonSch;
    private ServiceContext serviceContext = null;
    private PigeonCache cache = null;

    private PigeonSchService(String bizType) {
        this.bizType = bizType;
    }

    public static PigeonSchService get(String bizType) {
        return bizType2schServiceMap.computeIfAbsent(bizType, key -> {
            PigeonSchService tempPigeonSchService = new PigeonSchService(bizType);
            tempPigeonSchService.initService();
            return tempPigeonSchService;
        });
    }

    /**
     * Drops the map entry and stops the scheduler's dispatcher, so its tasks run no more. A later
     * get builds a new scheduler on the same shared pool.
     */
    public static void remove(String bizType) {
        PigeonSchService removed = bizType2schServiceMap.remove(bizType);
        if (removed != null) {
            removed.pigeonSch.stop();
        }
    }

    public static Collection<PigeonSchService> getAllPigeonSchService() {
        // A live view of the map values, reflecting later get and remove calls.
        return bizType2schServiceMap.values();
    }

    private void initService() {
        serviceContext = new ServiceContext();
        //获取持久层具体的实现
        ExtensionFactory<IStoreDbConfig> storeDbConfigExtensionFactory = ExtensionFactory.getExtensionFacotry(IStoreDbConfig.class);
        IStoreDbConfig storeDbConfig = storeDbConfigExtensionFactory.getExtension(bizType);
        serviceContext.setStoreDbConfig(storeDbConfig);
        cache = new PigeonCache();
        // The limit of 20 only takes effect if no pool exists yet for this type's name, since
        // PigeonSch shares pools per type.
        pigeonSch = new PigeonSch(bizType, 20, serviceContext, cache);
    }

    /**
     * Registration uses putIfAbsent and an identity check so that, when several threads race on a
     * new account, only the one whose TaskContext landed in the map submits the three tasks; the
     * others return without submitting.
     */
    public void initSchByAccountId(String accountId) {
        TaskContext taskContext = serviceContext.getTaskContexts().get(accountId);
        if (taskContext == null) {
            // 第一次
            TaskContext tmp = new TaskContext();
            serviceContext.getTaskContexts().putIfAbsent(accountId, tmp);
            // 无论是不是自己 put 的，都重新拿线程安全的引用
            taskContext = serviceContext.getTaskContexts().get(accountId);

            if (tmp == taskContext) {
                // 只有“首次成功放进 map 的线程”才执行后续初始化
                ErrorStatusResetMessageTask errorStatusResetMessageTask = new ErrorStatusResetMessageTask(null);
                taskContext.getOtherTasks().add(errorStatusResetMessageTask);
                pigeonSch.submit(errorStatusResetMessageTask, errorStatusResetMessageTask.getInterval());

                ClearMessageTask clearMessageTask = new ClearMessageTask();
                taskContext.getOtherTasks().add(clearMessageTask);
                // A delay of 1 ms is raised to the 10 ms floor in PigeonSch.submit.
                pigeonSch.submit(clearMessageTask, 1);

                GeneralMessageTask generalMessageTask = new GeneralMessageTask();
                taskContext.setGeneralMsgTask(generalMessageTask);
                pigeonSch.submit(generalMessageTask, generalMessageTask.getInterval());
            }
        } else {
            TaskState state = taskContext.getState();
            // Wakes an idle account: the compare-and-set lets one caller win, the general task's
            // interval becomes 1 so it repeats every 10 ms, and it is queued only if its last run
            // cleared the scheduled flag.
            if (state != TaskState.RUNNING) {
                // CAS 唤醒，确保只有一个线程成功
                if (taskContext.cmpAndSetState(state, TaskState.RUNNING)) {
                    GeneralMessageTask generalMessageTask = taskContext.getGeneralMsgTask();
                    generalMessageTask.setInterval(1);
                    if (!generalMessageTask.isSchedule()) {
                        pigeonSch.submit(generalMessageTask, generalMessageTask.getInterval());
                    }
                }
            }
        }
    }

    /**
     * Removes the account first so a later initSchByAccountId starts from a new context. Intervals
     * are zeroed before queued items are removed, so a copy already running on the pool ends
     * without resubmitting itself.
     */
    public void stopSchByAccountId(String accountId) {
        TaskContext taskContext = serviceContext.getTaskContexts().remove(accountId);
        if (taskContext != null) {
            taskContext.getGeneralMsgTask().setInterval(0);
            for (Task task : taskContext.getOtherTasks()) {
                task.setInterval(0);
            }
            taskContext.setState(TaskState.STOP);
            // 将所有调度列表中，该任务撤销
            pigeonSch.removeByAccountId(accountId);
        }
    }


    public void submitTask(Task task) {
        // Uses the calling thread's RequestContext, which must be non-null, and a delay of at
        // least 10 ms.
        pigeonSch.submit(task, task.getInterval());
    }

    public List<String> getRunningAccountIdList() {
        // A copy of the registered account ids, unaffected by later changes.
        return new ArrayList<>(serviceContext.getTaskContexts().keySet());
    }

    /**
     * Uses the account of the current RequestContext. Returns true when that account is
     * registered, waking it first if it is not RUNNING. Its general task is submitted only when
     * it is not already scheduled.
     */
    private boolean checkSch() {
        String key = RequestContext.get().getAccountId();
        TaskContext taskContext = serviceContext.getTaskContexts().get(key);
        if (taskContext != null) {
            TaskState state = taskContext.getState();
            if (state != TaskState.RUNNING) {
                // CAS 唤醒，确保只有一个线程成功
                if (taskContext.cmpAndSetState(state, TaskState.RUNNING)) {
                    GeneralMessageTask task = taskContext.getGeneralMsgTask();
                    task.setInterval(1);
                    if (!task.isSchedule()) {
                        pigeonSch.submit(task, task.getInterval());
                    }
                }
            }
        }
        return taskContext != null;
    }

    public void notifyToLoadMsg() {
        // Accounts that were never registered, or were stopped, are not notified.
        if (checkSch()) {
            serviceContext.notifyToLoadMsg();
        }
    }

    public PigeonSch getPigeonSch() {
        return pigeonSch;
    }

    public String getBizType() {
        return bizType;
    }

    public ServiceContext getServiceContext() {
        return serviceContext;
    }
}

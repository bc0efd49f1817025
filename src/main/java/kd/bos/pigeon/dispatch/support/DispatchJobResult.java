/*
 * Sums up the results of one dispatch job.
 */
package kd.bos.pigeon.dispatch.support;

import java.util.List;

/**
 * The results of one dispatch job, one per task.
 */
public class DispatchJobResult<T> {

    private final DispatchJobResultType jobResultType;
    private final List<DispatchTaskResultVO<T>> resultList;

    /**
     * ALL when every task succeeded (or there was none), NONE when none did, else PART.
     */
    public DispatchJobResult(List<DispatchTaskResultVO<T>> resultList) {
        long successCount = resultList.stream().filter(DispatchTaskResultVO::isSuccess).count();
        // Compared first against the full size, so an empty job is ALL. For example, 3 results
        // with 2 successes gives PART, and 0 successes out of 3 gives NONE.
        this.jobResultType = successCount == resultList.size() ? DispatchJobResultType.ALL
                : successCount == 0 ? DispatchJobResultType.NONE : DispatchJobResultType.PART;
        this.resultList = resultList;
    }

    public DispatchJobResultType getJobResultType() {
        return jobResultType;
    }

    public List<DispatchTaskResultVO<T>> getResultList() {
        return resultList;
    }
}

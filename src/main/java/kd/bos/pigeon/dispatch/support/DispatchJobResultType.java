/*
 * Computed by DispatchJobResult from the count of successful results.
 */
package kd.bos.pigeon.dispatch.support;

/**
 * How many tasks of a job succeeded.
 */
public enum DispatchJobResultType {
    ALL, PART, NONE
}

/*
 * Two plain constants without fields or behaviour.
 */
package kd.bos.pigeon.core.task;

/**
 * State of an account's scheduling.
 */
public enum TaskState {
    RUNNING, STOP
}

/*
 * run wraps doRun so that a RuntimeException is logged under getName and never reaches the
 * scheduler's thread. Subclasses supply doRun and getName, and set their interval.
 */
package kd.bos.pigeon.core.task;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A unit of work for the scheduler. After each run the scheduler submits it again after
 * getInterval() milliseconds, unless the interval is 0.
 */
public abstract class Task {

    private static final Log LOGGER = LogFactory.getLog(Task.class);

    /**
     * volatile because the fields are set on one thread and read by the scheduler on another.
     */
    private volatile int interval;

    private volatile boolean schedule;

    public void run() {
        try {
            doRun();
        } catch (RuntimeException e) {
            LOGGER.error("task {} failed", getName(), e);
        }
    }

    public abstract void doRun();

    public abstract String getName();

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean isSchedule() {
        return schedule;
    }

    public void setSchedule(boolean schedule) {
        this.schedule = schedule;
    }

    @Override
    public String toString() {
        return getName();
    }
}

/*
 * Each value is read once, when the class initializes, so a later ConfigurationUtil.setProperty,
 * such as the example's "set" command, leaves the value unchanged until the process restarts. Only
 * the retry interval's unit is fixed by the code shown: it is added to System.currentTimeMillis,
 * so it is in milliseconds.
 */
package kd.bos.pigeon.core.constant;

import kd.bos.util.ConfigurationUtil;

/**
 * Settings read once at start, each with its default.
 */
public class PigeonConstant {

    public static final int MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE = ConfigurationUtil.getInteger("mq.pigeon.task.generalmessage.interval", 1000);

    public static final int MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_VALUE = ConfigurationUtil.getInteger("mq.pigeon.task.clearmessage.interval", 600000);

    public static final int MQ_PIGEON_TASK_ERRORSTATUSRESET_INTERVAL_VALUE = ConfigurationUtil.getInteger("mq.pigeon.task.errorstatusreset.interval", 60000);

    public static final int MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_VALUE = ConfigurationUtil.getInteger("mq.pigeon.task.bigmessage.min.interval", 200);

    public static final int MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_VALUE = ConfigurationUtil.getInteger("mq.pigeon.task.bigmessage.max.interval", 5000);

    /**
     * True when this instance runs without peers: no RPC to other instances, no cluster listeners.
     */
    public static final boolean LOCAL_SERVER_STANDALONE = ConfigurationUtil.getBoolean("mq.pigeon.local.server.standalone", false);

    public static final int ELECTOR_SLAVE_NUMBER_VALUE = ConfigurationUtil.getInteger("mq.pigeon.elector.slave.number", 1);

    public static final int ELECTOR_INTERVAL_VALUE = ConfigurationUtil.getInteger("mq.pigeon.elector.interval", 3000);

    /**
     * A message may fail this many times and still be retried; the next failure after that marks
     * it FAILED.
     */
    public static final int CONSUMER_RETRY_TIMES_VALUE = ConfigurationUtil.getInteger("mq.pigeon.consumer.retry.times", 3);

    /**
     * Added to the failure time to give a RETRY row its next due time.
     */
    public static final int CONSUMER_RETRY_INTERVAL_VALUE = ConfigurationUtil.getInteger("mq.pigeon.consumer.retry.interval", 5000);
}

/*
 * An immutable value sent over RPC to mserviceMarkNoRouteQueueName. Equality and hash use all
 * three fields, and either may be null; the maps in PigeonQueueManager and TaskContext, though,
 * are keyed by queue name alone, so two wrappers that differ only in bizType or app share one map
 * entry.
 */
package kd.bos.pigeon.core.data;

import java.io.Serializable;
import java.util.Objects;

/**
 * A queue that no instance can take, with its bizType and app.
 */
public class PigeonNoRouteQueueNameWrapper implements Serializable {

    private final String bizType;
    private final String appId;
    private final String queueRealName;

    public PigeonNoRouteQueueNameWrapper(String bizType, String appId, String queueRealName) {
        this.bizType = bizType;
        this.appId = appId;
        this.queueRealName = queueRealName;
    }

    public String getBizType() {
        return bizType;
    }

    public String getAppId() {
        return appId;
    }

    public String getQueueRealName() {
        return queueRealName;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof PigeonNoRouteQueueNameWrapper)) {
            return false;
        }
        PigeonNoRouteQueueNameWrapper that = (PigeonNoRouteQueueNameWrapper) o;
        return Objects.equals(bizType, that.bizType) && Objects.equals(appId, that.appId)
                && Objects.equals(queueRealName, that.queueRealName);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal wrappers land in the same
        // bucket.
        return Objects.hash(bizType, appId, queueRealName);
    }
}

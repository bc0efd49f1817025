/*
 * Carries one item of dispatch data and its id, both fixed at construction, together with routing
 * facts that are filled in later through setters.
 */
package kd.bos.pigeon.dispatch.tranformation.dto;

/**
 * One piece of data to dispatch, with its key and its queue's routing facts.
 */
public class DispatchTaskDTO<T> {

    /**
     * The data and the id are final, but the queue name, region and app id stay null until they
     * are set.
     */
    private final T data;
    private final Long id;
    private String queueName;
    private String region;
    private String appId;

    public DispatchTaskDTO(T data, Long id) {
        this.data = data;
        this.id = id;
    }

    public T getData() {
        return data;
    }

    public Long getId() {
        return id;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}

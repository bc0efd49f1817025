/*
 * A mutable bean that MessageRowHelper.map fills from one result row, column by column: fid to id,
 * fqueuename to queueName, and so on. batchInsert reads it back in the same order. msgData stays
 * null unless the row was queried with its body.
 */
package kd.bos.pigeon.core.store.db.entity;

import java.util.Date;

/**
 * A row of the general message table.
 */
public class QueueMessageEntity {

    private Long id;
    private String vhost;
    private String queueName;
    private String region;
    private String appId;
    /**
     * Filled from finstanceid; mserviceDispatch writes this instance's id through updateRunning.
     */
    private String instanceId;
    /**
     * Null for rows read without fmsgdata.
     */
    private String msgData;
    private String status;
    /**
     * The number of failed tries so far: 0 for a new row, and raised by one on each failure in
     * consume.
     */
    private int reConsumeTime;
    private Date createTime;
    private Date updateTime;
    /**
     * The due time; queries return rows in fschtime order, and each failure moves it forward by
     * the retry interval.
     */
    private Date schTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVhost() {
        return vhost;
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getRegion() {
        return region;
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

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getMsgData() {
        return msgData;
    }

    public void setMsgData(String msgData) {
        this.msgData = msgData;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getReConsumeTime() {
        return reConsumeTime;
    }

    public void setReConsumeTime(int reConsumeTime) {
        this.reConsumeTime = reConsumeTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getSchTime() {
        return schTime;
    }

    public void setSchTime(Date schTime) {
        this.schTime = schTime;
    }
}

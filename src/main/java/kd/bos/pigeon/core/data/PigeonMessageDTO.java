package kd.bos.pigeon.core.data;

import java.io.Serializable;
import java.util.Date;

/**
 * A message as it is dispatched to a consumer's instance; the body stays in the table.
 */
public class PigeonMessageDTO implements Serializable {

    private Long id;
    private String region;
    private String appId;
    private String queueName;
    private Date schTime;
    private String status;
    private String messageTable;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public Date getSchTime() {
        return schTime;
    }

    public void setSchTime(Date schTime) {
        this.schTime = schTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessageTable() {
        return messageTable;
    }

    public void setMessageTable(String messageTable) {
        this.messageTable = messageTable;
    }
}

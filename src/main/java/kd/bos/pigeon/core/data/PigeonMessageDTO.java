/*
 * Serializable because it is passed as the argument of the mserviceDispatch RPC. Only id and queue
 * name can be read back: the receiving side routes on the queue name and uses the id both to
 * switch the row to RUNNING and to read its body.
 */
package kd.bos.pigeon.core.data;

import java.io.Serializable;
import java.util.Date;

/**
 * A message as it is dispatched to a consumer's instance; the body stays in the table.
 */
public class PigeonMessageDTO implements Serializable {

    /**
     * The row's fid, used by updateRunning, queryById and the delete after consuming.
     */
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

    public void setRegion(String region) {
        this.region = region;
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

    public void setSchTime(Date schTime) {
        this.schTime = schTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessageTable(String messageTable) {
        this.messageTable = messageTable;
    }
}

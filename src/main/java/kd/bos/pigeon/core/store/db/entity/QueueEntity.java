/*
 * A bean for the queue table's fvhost, frealname, fregion and fappid columns, the same four
 * columns the example writes; vhost has a setter but no getter.
 */
package kd.bos.pigeon.core.store.db.entity;

/**
 * A row of the queue table.
 */
public class QueueEntity {

    private String vhost;
    private String realName;
    private String region;
    private String appId;

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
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
}

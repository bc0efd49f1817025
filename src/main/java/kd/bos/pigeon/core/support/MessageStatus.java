/*
 * Lists the states of a message row. getDesc gives the string written to and compared against the
 * fstatus column.
 */
package kd.bos.pigeon.core.support;

/**
 * Status of a message row, stored as its desc.
 */
public enum MessageStatus {
    READY("READY"), RETRY("RETRY"), RUNNING("RUNNING"), FAILED("FAILED");

    private final String desc;

    MessageStatus(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}

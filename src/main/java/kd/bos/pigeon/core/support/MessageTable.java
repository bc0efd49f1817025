/*
 * Names the table a dispatched message came from. Only the general table is listed.
 */
package kd.bos.pigeon.core.support;

/**
 * The table a dispatched message comes from.
 */
public enum MessageTable {
    GENERAL("general");

    private final String desc;

    MessageTable(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}

package kd.bos.mservice.monitor;

/**
 * Host stand-in: the health levels of an instance, by their numeric value.
 */
public enum HealthLevel {
    NORMAL(0), BUSY(1), OVERLOAD(2), ERROR(3), DOWN(4);

    private final int value;

    HealthLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static HealthLevel from(int value) {
        for (HealthLevel level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        return DOWN;
    }
}

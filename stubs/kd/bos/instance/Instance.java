package kd.bos.instance;

/**
 * Host stand-in: this instance's identity, from the settings host.instance.id and host.app.split.
 */
public class Instance {

    public static String getInstanceId() {
        return System.getProperty("host.instance.id", "node1");
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("host.app.split");
    }
}

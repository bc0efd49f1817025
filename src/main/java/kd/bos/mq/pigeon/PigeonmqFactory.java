/*
 * Reads the vhost system property on each call; the example puts this value in the fvhost column
 * of every row it writes.
 */
package kd.bos.mq.pigeon;

/**
 * Facts of the pigeon message queue of this environment.
 */
public class PigeonmqFactory {

    /**
     * The setting mq.pigeon.vhost, default "pigeon".
     */
    public static String getVhost() {
        return System.getProperty("mq.pigeon.vhost", "pigeon");
    }
}

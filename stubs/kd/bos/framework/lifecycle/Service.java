package kd.bos.framework.lifecycle;

/**
 * Host stand-in: a service of the host's service layer.
 */
public abstract class Service {

    private volatile boolean started;

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }
}

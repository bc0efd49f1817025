/*
 * A pair of callbacks invoked by ServiceEventManager, each given the instance that changed.
 */
package kd.bos.pigeon.core.support.instance;

/**
 * Told when an instance comes up or goes down.
 */
public interface ServiceEventListener {

    void serviceUp(ServiceInfo serviceInfo);

    void serviceDown(ServiceInfo serviceInfo);
}

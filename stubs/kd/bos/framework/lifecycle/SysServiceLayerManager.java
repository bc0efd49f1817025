package kd.bos.framework.lifecycle;

import kd.bos.mq.init.MQService;

/**
 * Host stand-in: the services of the host's service layer; the program that loads pigeon starts
 * them.
 */
public class SysServiceLayerManager {

    private static final Service[] SERVICES = {new MQService()};

    public static Service[] loadService() {
        return SERVICES.clone();
    }
}

package kd.bos.mq.init;

import kd.bos.framework.lifecycle.Service;

/**
 * Host stand-in: the host's MQ service, started by the program that loads pigeon.
 */
public class MQService extends Service {
}

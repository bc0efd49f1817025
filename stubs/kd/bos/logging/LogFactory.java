package kd.bos.logging;

import org.slf4j.LoggerFactory;

/**
 * Host stand-in: hands out loggers backed by SLF4J.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(LoggerFactory.getLogger(clazz));
    }
}

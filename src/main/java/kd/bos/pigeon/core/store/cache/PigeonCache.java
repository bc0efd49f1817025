package kd.bos.pigeon.core.store.cache;

/**
 * The scheduler's cache. It holds nothing yet: the queue cache is QueueEntityCache.
 */
public class PigeonCache {
}

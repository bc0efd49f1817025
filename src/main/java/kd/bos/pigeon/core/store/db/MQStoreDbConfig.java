/*
 * Returns fixed names for bizType "mq", the key that both the example and PigeonConsumerManager
 * pass to getExtension.
 */
package kd.bos.pigeon.core.store.db;

/**
 * The tables of bizType mq.
 */
public class MQStoreDbConfig implements IStoreDbConfig {

    @Override
    public String bizType() {
        return "mq";
    }

    @Override
    public String getQueueTable() {
        return "t_pigeon_queue";
    }

    @Override
    public String getQueueMessageTable() {
        return "t_pigeon_queue_message";
    }

    @Override
    public String getQueueTodoMessageTable() {
        return "t_pigeon_queue_todo_message";
    }
}

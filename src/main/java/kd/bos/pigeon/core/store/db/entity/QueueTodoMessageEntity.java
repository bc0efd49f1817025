package kd.bos.pigeon.core.store.db.entity;

/**
 * A row of the todo message table, which holds the messages of no-route queues. Its columns are
 * those of the general table.
 */
public class QueueTodoMessageEntity extends QueueMessageEntity {
}

/*
 * Maps a bizType to its three table names, which callers paste directly into SQL text.
 */
package kd.bos.pigeon.core.store.db;

/**
 * The tables of one bizType. Implementations are found by ServiceLoader and, by bizType, by
 * ExtensionFactory.
 */
public interface IStoreDbConfig {

    String bizType();

    String getQueueTable();

    String getQueueMessageTable();

    String getQueueTodoMessageTable();
}

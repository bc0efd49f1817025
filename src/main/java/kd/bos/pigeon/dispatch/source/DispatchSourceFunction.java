/*
 * The order of calls is init with bizType and account, then run against a stream, with cancel to
 * stop.
 */
package kd.bos.pigeon.dispatch.source;

import kd.bos.dc.api.model.Account;

/**
 * A source of dispatch tasks for one account and bizType.
 */
public interface DispatchSourceFunction<T> {

    void init(String bizType, Account account);

    void run(DispatchDataStream<T> stream);

    void cancel();
}

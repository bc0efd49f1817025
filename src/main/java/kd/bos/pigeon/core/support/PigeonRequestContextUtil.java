/*
 * Both methods build a RequestContext from tenant and account with the same RequestContext.create
 * call. The database variant supplies the account id that PigeonDbHelper puts into its URL.
 */
package kd.bos.pigeon.core.support;

import kd.bos.context.RequestContext;

/**
 * Sets the current thread's RequestContext for an account, before database work or RPC calls.
 */
public class PigeonRequestContextUtil {

    public static RequestContext createDbRequestContext(String tenantId, String accountId) {
        return RequestContext.create(tenantId, accountId);
    }

    public static RequestContext createRpcRequestContext(String tenantId, String accountId) {
        return RequestContext.create(tenantId, accountId);
    }
}

package kd.bos.context;

import java.io.Serializable;

/**
 * Host stand-in: the request context of the platform, reduced to the tenant and account that the
 * current thread works for. It travels with every RPC call.
 */
public class RequestContext implements Serializable {

    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    private final String tenantId;
    private final String accountId;

    private RequestContext(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    /**
     * Creates a context for the tenant and account and makes it the current thread's.
     */
    public static RequestContext create(String tenantId, String accountId) {
        RequestContext ctx = new RequestContext(tenantId, accountId);
        current.set(ctx);
        return ctx;
    }

    public static RequestContext get() {
        return current.get();
    }

    /**
     * Sets a copy of ctx as the current thread's context; null clears it.
     */
    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = ctx == null ? null : new RequestContext(ctx.tenantId, ctx.accountId);
        current.set(copy);
        return copy;
    }

    static void set(RequestContext ctx) {
        current.set(ctx);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}

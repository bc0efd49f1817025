package kd.bos.context;

/**
 * Host stand-in: binds a request context to the current thread.
 */
public class RequestContextThreadBinder {

    public static void bind(RequestContext ctx) {
        RequestContext.set(ctx);
    }
}

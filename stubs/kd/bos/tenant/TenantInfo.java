package kd.bos.tenant;

/**
 * Host stand-in: a tenant.
 */
public class TenantInfo {

    private final String id;

    public TenantInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

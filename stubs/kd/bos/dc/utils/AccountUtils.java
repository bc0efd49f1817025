package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.tenant.TenantInfo;

/**
 * Host stand-in: the accounts of this environment, read from the setting host.accounts
 * ("tenantId:accountId" entries separated by commas).
 */
public class AccountUtils {

    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accountList = new ArrayList<>();
        for (String entry : System.getProperty("host.accounts", "tenant1:account1").split(",")) {
            String[] parts = entry.trim().split(":");
            accountList.add(new Account(parts[0], parts[1]));
        }
        return accountList;
    }

    /**
     * Returns null for an account that is not configured.
     */
    public static Account getAccountById(String accountId) {
        for (Account account : getAllAccountsOfCurrentEnv()) {
            if (account.getAccountId().equals(accountId)) {
                return account;
            }
        }
        return null;
    }

    public static TenantInfo getTenantByid(String tenantId) {
        return new TenantInfo(tenantId);
    }
}

/*
 * Keeps, per account id, the message sources started for it. runEnv makes this map match the given
 * account list. Each source of a newly listed account is initialized and started against the one
 * shared PigeonDispatchDataStream. Accounts no longer listed have all their sources cancelled and
 * dropped.
 */
package kd.bos.pigeon.dispatch.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dc.api.model.Account;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.data.PigeonMessageSource;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.dispatch.source.DispatchDataStream;
import kd.bos.pigeon.dispatch.source.DispatchSourceFunction;
import kd.bos.pigeon.dispatch.source.PigeonDispatchDataStream;

/**
 * Runs one message source per account and bizType for the accounts this instance dispatches.
 */
public class DispatchExecutionEnvironmentManager {

    private static final Map<String, List<DispatchSourceFunction<PigeonMessageDTO>>> accountId2sourceListMap = new ConcurrentHashMap<>();

    /**
     * One stream instance serves every source. It holds no per-call state, only its logger.
     */
    private static final DispatchDataStream<PigeonMessageDTO> stream = new PigeonDispatchDataStream();

    /**
     * Starts the sources of newly assigned accounts and cancels those of accounts no longer
     * assigned.
     */
    public static synchronized void runEnv(List<Account> accountList) {
        Set<String> accountIdSet = accountList.stream().map(Account::getAccountId).collect(Collectors.toSet());
        // Each unlisted account's sources are cancelled before its entry is removed.
        accountId2sourceListMap.entrySet().removeIf(entry -> {
            if (accountIdSet.contains(entry.getKey())) {
                return false;
            }
            entry.getValue().forEach(DispatchSourceFunction::cancel);
            return true;
        });
        for (Account account : accountList) {
            // An account already present keeps its running sources. Calling again with the same
            // list starts nothing new.
            accountId2sourceListMap.computeIfAbsent(account.getAccountId(), key -> {
                List<DispatchSourceFunction<PigeonMessageDTO>> sourceList = new ArrayList<>();
                // One source per IStoreDbConfig that ServiceLoader finds, each for that config's
                // bizType. With no configs found the account gets an empty list.
                for (IStoreDbConfig storeDbConfig : ServiceLoader.load(IStoreDbConfig.class)) {
                    PigeonMessageSource source = new PigeonMessageSource();
                    source.init(storeDbConfig.bizType(), account);
                    // run is called before the source is added to the list.
                    source.run(stream);
                    sourceList.add(source);
                }
                return sourceList;
            });
        }
    }
}

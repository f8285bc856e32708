package oracle.upgrade.autoupgrade.dbupgrade;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Runs one catctl.pl command and reports its status.
 */
public class CatctlThread implements Callable<Integer> {

    public CatctlThread(UpgradeConfig upgCfg, List<String> runCommand, String logFileName, String formattedDate, UpgLogger logger,
                        String containerName, CheckForErrors checkForErrors, String catctlAbortFile, BlockingQueue<String> queue,
                        DbUpgUtils dbUpgUtils) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public Integer call() {
        throw new UnsupportedOperationException("not joined yet");
    }
}

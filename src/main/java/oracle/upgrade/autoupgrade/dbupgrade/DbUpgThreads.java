package oracle.upgrade.autoupgrade.dbupgrade;

import java.util.Date;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;

/**
 * Upgrades the containers of a database with catctl, level by level.
 */
public class DbUpgThreads extends BackBone {

    public DbUpgThreads(UpgradeConfig upgCfg, UpgLogger logger, int jobId, ExecuteProcess executeProcess, String formattedDate,
                        Date todaysDate, boolean isFirstExecution, BlockingQueue<String> queue) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public int upgradeDriver() throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }
}

package oracle.upgrade.autoupgrade.dbupgrade;

import java.util.concurrent.Callable;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Upgrades one PDB at one upgrade level.
 */
public class PdbThreads implements Callable<Integer> {

    public PdbThreads(DbUpgThreads dbUpgThreads, String pdbName, UpgradeConfig upgCfg, UpgLogger logger, UpgradeLevel level) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public Integer call() {
        throw new UnsupportedOperationException("not joined yet");
    }
}

package oracle.upgrade.autoupgrade.dbupgrade;

import java.util.concurrent.Callable;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Upgrades one PDB at one upgrade level.
 */
public class PdbThreads implements Callable<Integer> {

    private final DbUpgThreads dbUpgThreads;
    private final String pdbName;
    private final UpgradeLevel level;

    public PdbThreads(DbUpgThreads dbUpgThreads, String pdbName, UpgradeConfig upgCfg, UpgLogger logger, UpgradeLevel level) {
        this.dbUpgThreads = dbUpgThreads;
        this.pdbName = pdbName;
        this.level = level;
    }

    /**
     * The PDB's status at this level, 0 when upgraded.
     */
    @Override
    public Integer call() {
        return dbUpgThreads.upgradePdb(pdbName, level);
    }
}

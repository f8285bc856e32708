package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The work of the upgrade mode.
 */
public class DeployUpgrade extends BackBone implements IExecuteTask {

    public DeployUpgrade(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgChecks auto, AutoUpgrade autoUpgrade) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void exec() throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void killJob() throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }
}

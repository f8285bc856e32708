package oracle.upgrade.autoupgrade.utils.rollback.actions;

import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * A step of a restore.
 */
public class RevertAfterAction implements RestoreStep {

    public RevertAfterAction(int jobId, UpgradeConfig uc, UpgLogger logger) {
    }

    @Override
    public void runStep() throws AutoUpgException {
    }
}

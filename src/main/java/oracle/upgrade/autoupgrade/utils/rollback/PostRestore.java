package oracle.upgrade.autoupgrade.utils.rollback;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * A step of a restore.
 */
public class PostRestore implements RestoreStep {

    public PostRestore(int jobId, UpgradeConfig uc, UpgLogger logger) {
    }

    @Override
    public void runStep() throws AutoUpgException {
    }
}

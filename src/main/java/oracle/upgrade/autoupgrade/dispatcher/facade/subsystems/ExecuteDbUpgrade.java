package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The DBUPGRADE stage of a job, run through the job's AutoUpgrade.
 */
public class ExecuteDbUpgrade implements IExecFacade {

    private final AutoUpgrade autoUpgrade;

    public ExecuteDbUpgrade(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgrade autoUpgrade) {
        this.autoUpgrade = autoUpgrade;
    }

    /**
     * A failure is thrown by the upgrade itself; an upgrade that was aborted returns non-zero.
     */
    @Override
    public void executeStage() throws AutoUpgException {
        if (autoUpgrade.runDBUpgrade() != 0) {
            throw new AutoUpgException(Constants.ERROR1400);
        }
    }

    public void killUpgrade() {
        autoUpgrade.abortAutoUpgrade();
    }
}

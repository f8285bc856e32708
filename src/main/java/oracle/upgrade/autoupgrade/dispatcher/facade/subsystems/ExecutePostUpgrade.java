package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The POSTUPGRADE stage of a job.
 */
public class ExecutePostUpgrade implements IExecFacade {

    public ExecutePostUpgrade(UpgradeConfig uc, UpgLogger logger, int jobId) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void executeStage() throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }
}

package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The PREUPGRADE stage of a job.
 */
public class ExecutePreupgrade implements IExecFacade {

    public ExecutePreupgrade(int jobId, UpgradeConfig uc, UpgLogger logger) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void executeStage() throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }
}

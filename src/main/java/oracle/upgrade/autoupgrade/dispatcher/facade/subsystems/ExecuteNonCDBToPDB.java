package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * The stages that plug a non-CDB into a CDB.
 */
public class ExecuteNonCDBToPDB implements IExecFacade, Stoppable {

    public ExecuteNonCDBToPDB(UpgradeConfig uc, Stage stage, UpgLogger logger, int jobId) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void executeStage() throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void stopNow() {
        throw new UnsupportedOperationException("not joined yet");
    }
}

package oracle.upgrade.autoupgrade.drain;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * The actions of the DRAIN stage.
 */
public class AutoUpgDrainActions implements Stoppable {

    public AutoUpgDrainActions(UpgradeConfig uc, UpgLogger logger, int jobId) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void runDrainActions() throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void windowsWorkReinstate() throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void deleteUpgService() throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void stopNow() {
        throw new UnsupportedOperationException("not joined yet");
    }
}

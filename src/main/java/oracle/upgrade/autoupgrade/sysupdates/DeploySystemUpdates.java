package oracle.upgrade.autoupgrade.sysupdates;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * The SYSUPDATES stage of a deploy.
 */
public class DeploySystemUpdates implements Stoppable {

    public DeploySystemUpdates(UpgradeConfig uc, UpgLogger logger, int jobId) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void execute() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void stopNow() {
        throw new UnsupportedOperationException("not joined yet");
    }
}

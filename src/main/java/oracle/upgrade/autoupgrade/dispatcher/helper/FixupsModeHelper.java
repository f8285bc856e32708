package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.util.Queue;

import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Runs the queued stages of a job in order.
 */
public class FixupsModeHelper extends BackBone {

    public FixupsModeHelper(UpgradeConfig uc, int jobId, UpgLogger logger, Queue<String> queue, ExecutionWrapper wrapper) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void executeFixups() throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void killStage() throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }
}

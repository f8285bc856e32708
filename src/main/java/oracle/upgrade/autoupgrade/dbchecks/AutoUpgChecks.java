package oracle.upgrade.autoupgrade.dbchecks;

import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * The checks engine of a job: runs the checks of a stage on the database and the fixups of a
 * checklist.
 */
public class AutoUpgChecks implements Stoppable {

    public AutoUpgChecks(UpgradeConfig uc, UpgLogger logger, int jobId, BlockingQueue<String> queue) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void runDBChecks(Stage stage) throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void runDBFixups(Stage stage, String checklist) throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void stopNow() {
        throw new UnsupportedOperationException("not joined yet");
    }
}

/*
 * The constructor ties an ExecutionWrapper to the entry, logger, job id and checks. exec records
 * PRECHECKS as the job's stage, runs the checks through that wrapper and writes the JSON status,
 * while killJob asks the same wrapper to kill the PRECHECKS task.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The analyze mode: runs the PRECHECKS stage on the source database, which changes nothing.
 */
public class AnalyzeDBS extends BackBone implements IExecuteTask {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final ExecutionWrapper wrapper;

    public AnalyzeDBS(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgChecks auto) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.wrapper = new ExecutionWrapper(uc, logger, jobId, auto);
    }

    @Override
    public void exec() throws AutoUpgException {
        // Set before the checks run, so the job shows PRECHECKS while they run and if they throw.
        updateStage(Stage.PRECHECKS);
        wrapper.executeDbChecks(Stage.PRECHECKS);
        ManageStatus.getInstance().writeJsonStatus(logger, uc.getSID(), Stage.PRECHECKS.name(), 0, null, "", "", "",
                false, "");
    }

    public void killJob() throws AutoUpgException {
        // Targets PRECHECKS whether or not exec has started it.
        wrapper.killTask(Stage.PRECHECKS);
    }
}

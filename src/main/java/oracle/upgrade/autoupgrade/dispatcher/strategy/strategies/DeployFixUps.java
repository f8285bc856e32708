/*
 * Sets up a fixups-only job by queuing PRECHECKS then PREFIXUPS and passing that queue, together
 * with an ExecutionWrapper, to a FixupsModeHelper. sameverpdb gets an empty queue. exec() removes
 * the successful_fixups entry from the job context before the helper runs, and killJob() passes on
 * to its killStage().
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.helper.FixupsModeHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DeployFixUps extends BackBone implements IExecuteTask {
    private final FixupsModeHelper modeHelper;

    public DeployFixUps(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgChecks auto, AutoUpgrade autoUpgrade) {
        this.setJobId(jobId);
        Queue<String> queue;
        // For sameverpdb, the helper is built with no stages at all.
        if (uc.getWorkOption() == WorkOption.sameverpdb) {
            queue = new LinkedList<>();
        } else {
            // PRECHECKS comes first so the checks run before the fixups.
            queue = new LinkedList<>(Arrays.asList(Stage.PRECHECKS.toString(),
                    Stage.PREFIXUPS.toString()));
        }

        ExecutionWrapper wrapper = new ExecutionWrapper(uc, logger, jobId, auto, autoUpgrade);
        this.modeHelper = new FixupsModeHelper(uc, jobId, logger, queue, wrapper);
    }

                    @Override
    public void exec() throws AutoUpgException {
        // Removing the entry first means the context holds no successful_fixups value from before
        // this run when executeFixups starts.
        removeJobContext(ContextValues.successful_fixups);
        modeHelper.executeFixups();
    }

    public void killJob() throws AutoUpgException {
        modeHelper.killStage();
    }

}

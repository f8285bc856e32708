/*
 * Sets up a FixupsModeHelper over a fixed queue of POSTCHECKS then POSTFIXUPS, with a wrapper
 * built from both the checks and the upgrade engine, and passes exec and killJob straight to it.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.Arrays;
import java.util.LinkedList;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.FixupsModeHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The postfixups mode: the post-upgrade checks, then their fixups, on the target database.
 */
public class DeployPostFixUps extends BackBone implements IExecuteTask {

    private final FixupsModeHelper modeHelper;

    public DeployPostFixUps(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgChecks auto, AutoUpgrade autoUpgrade) {
        this.setJobId(jobId);
        ExecutionWrapper wrapper = new ExecutionWrapper(uc, logger, jobId, auto, autoUpgrade);
        // The queue order is the run order: POSTCHECKS goes to the wrapper's check runner and
        // POSTFIXUPS to its fixup runner, as FixupsModeHelper routes them.
        this.modeHelper = new FixupsModeHelper(uc, jobId, logger,
                new LinkedList<>(Arrays.asList(Stage.POSTCHECKS.name(), Stage.POSTFIXUPS.name())), wrapper);
    }

    @Override
    public void exec() throws AutoUpgException {
        modeHelper.executeFixups();
    }

    public void killJob() throws AutoUpgException {
        // Does nothing when no stage has started yet.
        modeHelper.killStage();
    }
}

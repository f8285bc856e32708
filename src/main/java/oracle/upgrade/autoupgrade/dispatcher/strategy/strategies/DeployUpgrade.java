package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DeployModeHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The work of the upgrade mode: the upgrade itself, then the post-upgrade stages on the target
 * (POSTUPGRADE uses the after-upgrade pfile the upgrade mode writes). The checks and fixups are
 * the fixups and postfixups modes; DeployModeHelper runs SYSUPDATES as an upgrade's.
 */
public class DeployUpgrade extends BackBone implements IExecuteTask {
    private final DeployModeHelper modeHelper;

    public DeployUpgrade(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgChecks auto, AutoUpgrade autoUpgrade) {
        this.setJobId(jobId);
        Queue<String> queue = new LinkedList<>(Arrays.asList(Stage.DBUPGRADE.name(), Stage.POSTUPGRADE.name(),
                Stage.SYSUPDATES.name()));
        ExecutionWrapper wrapper = new ExecutionWrapper(uc, logger, jobId, auto, autoUpgrade);
        this.modeHelper = new DeployModeHelper(uc, jobId, logger, queue, wrapper);
    }

    @Override
    public void exec() throws AutoUpgException {
        this.modeHelper.executeDeploy();
    }

    public void killJob() throws AutoUpgException {
        modeHelper.killStage();
    }
}

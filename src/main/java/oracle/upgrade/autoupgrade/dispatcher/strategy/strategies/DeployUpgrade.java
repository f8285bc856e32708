package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The work of the upgrade mode: the upgrade of a database the user has made ready, and the
 * post-upgrade stages on the target. The stage driver runs SYSUPDATES as an upgrade's.
 */
public class DeployUpgrade extends BackBone implements IExecuteTask {
    // TEMPORARY driver until DeployModeHelper is merged.
    private final Queue<String> queue;
    private final ExecutionWrapper wrapper;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private volatile Stage stage;
    private volatile boolean killed;

    public DeployUpgrade(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgChecks auto, AutoUpgrade autoUpgrade) {
        this.setJobId(jobId);
        // The after-upgrade pfile that the upgrade mode creates is used in POSTUPGRADE.
        this.queue = new LinkedList<>(Arrays.asList(Stage.DBUPGRADE.name(), Stage.POSTUPGRADE.name(), Stage.SYSUPDATES.name()));
        this.wrapper = new ExecutionWrapper(uc, logger, jobId, auto, autoUpgrade);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void exec() throws AutoUpgException {
        Stage resumeFrom = getJob().getStage();
        try {
            for (String name : queue) {
                Stage next = Stage.valueOf(name);
                if (next.getVal() < resumeFrom.getVal()) {
                    continue;
                }
                stage = next;
                updateStage(stage);
                switch (stage) {
                    case DBUPGRADE: wrapper.executeDbUpgrade(); break;
                    case POSTUPGRADE: break;
                    default: wrapper.executeUpgradeSystemUpdates();
                }
                ManageStatus.getInstance().writeJsonStatus(logger, uc.getSID(), stage.name(), 0, null, "", "", "", false, "");
            }
            updateStatus(oracle.upgrade.commons.pojos.tracing.Status.FINISHED);
        } catch (AutoUpgException | RuntimeException e) {
            if (killed) {
                throw new JobAbortRequest();
            }
            throw e;
        }
    }

    public void killJob() throws AutoUpgException {
        killed = true;
        if (stage != null) {
            wrapper.killTask(stage);
        }
    }
}

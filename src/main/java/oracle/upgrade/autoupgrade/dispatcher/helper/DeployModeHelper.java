package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.util.Queue;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Runs the queued stages of a job in order. A job that resumes skips the stages before the one it
 * stopped in. A stage that was killed ends the job as an abort, however the stage itself ended.
 */
public class DeployModeHelper extends BackBone {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final Queue<String> queue;
    private final ExecutionWrapper wrapper;
    private volatile Stage stage;
    private volatile boolean killed = false;

    public DeployModeHelper(UpgradeConfig uc, int jobId, UpgLogger logger, Queue<String> queue, ExecutionWrapper wrapper) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.queue = queue;
        this.wrapper = wrapper;
    }

    public void executeDeploy() throws AutoUpgException {
        Stage resumeFrom = getJob().getStage();
        for (String name : queue) {
            Stage next = Stage.valueOf(name);
            if (next.getVal() < resumeFrom.getVal()) {
                continue;
            }
            stage = next;
            updateStage(stage);
            try {
                executeStage(stage);
            } catch (AutoUpgException | RuntimeException e) {
                if (killed) {
                    throw new JobAbortRequest();
                }
                throw e;
            }
            if (killed) {
                throw new JobAbortRequest();
            }
            updateOperationAndStatus(Operation.EXECUTING, Status.FINISHED);
            if (stage != Stage.DBUPGRADE) {
                ManageStatus.getInstance().writeJsonStatus(logger, uc.getSID(), stage.name(), 0, null, "", "", "", false, "");
            }
        }
    }

    private void executeStage(Stage stage) throws AutoUpgException {
        switch (stage) {
            case GRP:
                wrapper.executeGRP();
                break;
            case PREUPGRADE:
                wrapper.executePreupgrade();
                break;
            case PRECHECKS:
            case POSTCHECKS:
                wrapper.executeDbChecks(stage);
                break;
            case PREFIXUPS:
            case POSTFIXUPS:
                wrapper.executeFixups(stage);
                break;
            case DRAIN:
                wrapper.executeDrain();
                break;
            case DBUPGRADE:
                wrapper.executeDbUpgrade();
                break;
            case NONCDBTOPDB:
            case NONCDBTOPDBXY:
                wrapper.executeNonCDBToPDB(stage);
                break;
            case POSTUPGRADE:
                wrapper.executePostUpgrade();
                break;
            case SYSUPDATES:
                if (Settings.getInstance().getDepMode() == DeployMode.UPGRADE) {
                    wrapper.executeUpgradeSystemUpdates();
                } else {
                    wrapper.executeSystemUpdates();
                }
                break;
            default:
                throw new IllegalArgumentException(stage.name());
        }
    }

    public void killStage() throws AutoUpgException {
        if (stage != null) {
            killed = true;
            wrapper.killTask(stage);
        }
    }
}

/*
 * Takes each stage name in the given queue and turns it into a Stage. Unless the job's recorded
 * stage orders after it, the stage is recorded as current, handed to the wrapper, and the JSON
 * status is written. The current stage sits in a volatile field, so killStage sees the stage in
 * progress when it runs on another thread and asks the wrapper to kill that task.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs the queued check and fixup stages of a job in order. A job that resumes skips the stages
 * before the one it stopped in. When pre-upgrade fixups succeed, their time is kept in the job
 * context as successful_fixups.
 */
public class FixupsModeHelper extends BackBone {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final Queue<String> queue;
    private final ExecutionWrapper wrapper;
    private volatile Stage stage;

    public FixupsModeHelper(UpgradeConfig uc, int jobId, UpgLogger logger, Queue<String> queue, ExecutionWrapper wrapper) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.queue = queue;
        this.wrapper = wrapper;
    }

    public void executeFixups() throws AutoUpgException {
        Stage resumeFrom = getJob().getStage();
        for (String name : queue) {
            // A name outside the Stage enum makes valueOf throw IllegalArgumentException.
            Stage next = Stage.valueOf(name);
            // Equal values pass, so the stage the job stopped in runs again.
            if (next.getVal() < resumeFrom.getVal()) {
                continue;
            }
            stage = next;
            updateStage(stage);
            if (stage == Stage.PRECHECKS || stage == Stage.POSTCHECKS) {
                wrapper.executeDbChecks(stage);
            } else {
                wrapper.executeFixups(stage);
            }
            // Reached only when the stage returned without an exception, so a failed PREFIXUPS
            // also leaves successful_fixups unset.
            ManageStatus.getInstance().writeJsonStatus(logger, uc.getSID(), stage.name(), 0, null, "", "", "", false, "");
            if (stage == Stage.PREFIXUPS) {
                addJobContext(ContextValues.successful_fixups,
                        LocalDateTime.now().format(DateTimeFormatter.ofPattern(Constants.fullDateFormat)));
            }
        }
    }

    public void killStage() throws AutoUpgException {
        // Null until the loop starts a stage; afterwards it keeps naming the last stage begun,
        // even once that stage has finished.
        if (stage != null) {
            wrapper.killTask(stage);
        }
    }
}

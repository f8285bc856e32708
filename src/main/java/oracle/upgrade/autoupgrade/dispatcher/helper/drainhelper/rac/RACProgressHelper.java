package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Reports the progress of the cluster actions of a job in its log and its status.
 */
public class RACProgressHelper extends BackBone {

    private final UpgLogger logger;

    public RACProgressHelper(UpgLogger logger, int jobId) {
        this.logger = logger;
        setJobId(jobId);
    }

    /**
     * State 1: the step runs or ran; 0: it failed.
     */
    public void updateRACProgress(int state, String message) {
        if (state == 0) {
            logger.error(message);
        } else {
            logger.info(message);
        }
        updateDetails(message);
    }

    /**
     * The job turns to ERROR, with its first failure ("ERRORnnnn#text") as its message and the cause
     * as its error details.
     */
    public void writeStatusError(Exception e, String message) {
        logger.error(message, e);
        if (getJob().getStatus() != Status.ERROR) {
            updateStatusAndMessage(Status.ERROR, e.getMessage());
            updateErrorDetails(message);
        }
    }

    public void writeStatusSuccess(String message) {
        logger.info(message);
        updateDetails(message);
    }
}

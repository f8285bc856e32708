package oracle.upgrade.commons.helpers;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Writes the description of a job and of its database entry to the job log.
 */
public class JobLogger {

    private final Job job;
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public JobLogger(Job job, UpgradeConfig uc, UpgLogger logger) {
        this.job = job;
        this.uc = uc;
        this.logger = logger;
    }

    public void log() {
        logger.info(job.toString());
        logger.info(uc.toString());
    }
}

package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Writes what a job did to its log.
 */
public final class DispatcherOSHelper {

    private DispatcherOSHelper() {
    }

    /**
     * Logs how long each stage of the job took.
     */
    public static void writeStageSummary(int jobId, UpgLogger logger) {
        logger.info(Utilities.generateStageSummary(jobId));
    }
}

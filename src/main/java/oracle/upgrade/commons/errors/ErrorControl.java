package oracle.upgrade.commons.errors;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

/**
 * Finds the cause and action of a failure in the error registry.
 */
public final class ErrorControl {

    public static ErrorManagement printError(String exceptionMessage, UpgLogger logger, String userLogPath, Job job) {
        throw new UnsupportedOperationException("not joined yet");
    }
}

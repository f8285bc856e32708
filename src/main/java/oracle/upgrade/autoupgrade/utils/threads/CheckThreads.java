package oracle.upgrade.autoupgrade.utils.threads;

import java.util.List;

import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Tells whether the threads an upgrade started have ended.
 */
public final class CheckThreads {

    private CheckThreads() {
    }

    /**
     * True when none of the threads with these ids is still alive.
     */
    public static boolean areDbUpgradThreadsDead(List<String> threadIds, UpgLogger logger) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && threadIds.contains(Long.toString(thread.getId()))) {
                logger.info(thread.getName() + " " + thread.getId() + " is alive");
                return false;
            }
        }
        return true;
    }
}

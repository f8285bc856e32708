package oracle.upgrade.autoupgrade.jobManager;

/**
 * Saves the state of the run.
 */
public final class JobManagerUtils {

    public static void saveSettings() {
        throw new UnsupportedOperationException("not joined yet");
    }
}

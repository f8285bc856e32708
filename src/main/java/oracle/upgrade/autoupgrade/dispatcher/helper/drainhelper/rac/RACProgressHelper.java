package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

/**
 * Reports the progress of the cluster actions of a job.
 */
public class RACProgressHelper {

    public void updateRACProgress(int state, String message) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void writeStatusError(Exception e, String message) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void writeStatusSuccess(String message) {
        throw new UnsupportedOperationException("not joined yet");
    }
}

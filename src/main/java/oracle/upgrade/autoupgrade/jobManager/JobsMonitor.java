package oracle.upgrade.autoupgrade.jobManager;

import java.util.Observable;
import java.util.Observer;

/**
 * Keeps the saved jobs table current: every change of a job saves it again.
 */
public final class JobsMonitor implements Observer {

    private static final JobsMonitor instance = new JobsMonitor();

    private JobsMonitor() {
    }

    public static JobsMonitor getInstance() {
        return instance;
    }

    @Override
    public void update(Observable o, Object arg) {
        JobManagerUtils.saveJobsTable();
    }
}

package oracle.upgrade.autoupgrade.jobManager;

import java.util.Collection;

import oracle.upgrade.commons.pojos.Job;

/**
 * Reports the jobs of the run.
 */
public final class JobsReporter {

    public static Collection<Job> getAllJobs() {
        throw new UnsupportedOperationException("not joined yet");
    }
}

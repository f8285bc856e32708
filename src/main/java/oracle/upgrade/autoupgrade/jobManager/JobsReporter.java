package oracle.upgrade.autoupgrade.jobManager;

import java.util.Collection;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.pojos.Job;

/**
 * Reports the jobs of the run.
 */
public final class JobsReporter {

    private JobsReporter() {
    }

    public static Collection<Job> getAllJobs() {
        return AutoUpgMain.jobsTable.values();
    }

    /**
     * Prints one line per job: id, database, stage, status and message.
     */
    public static void printJobs(Collection<Job> jobs) {
        StdUtil.outPrintln(String.format("%-6s %-12s %-14s %-9s %s", "Job", "Database", "Stage", "Status", "Message"));
        for (Job job : jobs) {
            StdUtil.outPrintln(String.format("%-6d %-12s %-14s %-9s %s", job.getJobId(), job.getDbname(),
                    job.getStageName(), job.getStatusName(), job.getMessage()));
        }
    }
}

/*
 * Collects, per SID, the job number and the latest outcome of each module, and turns the whole set
 * into one JSON object. There is one JobStatus per SID, kept in first-seen order. setJobNo and
 * addStatus both create that entry on first use through getJob, which looks the SID's config up in
 * Settings to fill in the job directory. addStatus keeps one ModuleStatus per module name and
 * updates it in place, so later reports for a module overwrite earlier ones. getJson walks jobs
 * and modules in insertion order.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The status of every job of the run, per SID, as status.json holds it.
 */
public class Status {

    /**
     * One job: its number, SID, log directory and modules.
     */
    public static class JobStatus {
        private final String sid;
        private final String logDirectory;
        /**
         * Stays 0 until setJobNo is called for the SID.
         */
        private int jobNo;
        private final List<ModuleStatus> modules = new ArrayList<>();

        JobStatus(String sid, String logDirectory) {
            this.sid = sid;
            this.logDirectory = logDirectory;
        }

        public int getJobNo() {
            return jobNo;
        }

        public String getsid() {
            return sid;
        }

        public String getlogDirectory() {
            return logDirectory;
        }

        public List<ModuleStatus> getModules() {
            return modules;
        }
    }

    private final Settings settings;
    private final List<JobStatus> jobs = new ArrayList<>();

    public Status(Settings settings) {
        this.settings = settings;
    }

    /**
     * Creates the job entry when the SID is new, so it may be called before or after addStatus.
     */
    public void setJobNo(String sid, int jobNo) {
        getJob(sid).jobNo = jobNo;
    }

    public void addStatus(String sid, String module, int status, String cause, String reason, String action,
                          String info, boolean isExecutionError, String errorMsg) {
        JobStatus job = getJob(sid);
        // Module names are compared exactly, case included. Example: reporting PRECHECKS for SID
        // db1 with status 1 and then 0 leaves one entry with status 0 and no error.
        ModuleStatus moduleStatus = job.modules.stream().filter(m -> m.getModuleName().equals(module)).findFirst()
                .orElse(null);
        if (moduleStatus == null) {
            moduleStatus = new ModuleStatus(module);
            job.modules.add(moduleStatus);
        }
        moduleStatus.update(status, cause, reason, action, info, isExecutionError, errorMsg);
    }

    /**
     * Counts the distinct SIDs reported so far.
     */
    public int getTotalJobs() {
        return jobs.size();
    }

    public List<JobStatus> getJobs() {
        return jobs;
    }

    public JsonObject getJson() {
        JsonArrayBuilder jobArray = Json.createArrayBuilder();
        for (JobStatus job : jobs) {
            JsonArrayBuilder moduleArray = Json.createArrayBuilder();
            job.modules.forEach(m -> moduleArray.add(m.getJson()));
            jobArray.add(Json.createObjectBuilder()
                    .add("sid", job.sid)
                    .add("jobNo", job.jobNo)
                    .add("logDirectory", job.logDirectory)
                    .add("modules", moduleArray));
        }
        // totalJobs always equals the length of the jobs array.
        return Json.createObjectBuilder()
                .add("totalJobs", jobs.size())
                .add("jobs", jobArray)
                .build();
    }

    private JobStatus getJob(String sid) {
        for (JobStatus job : jobs) {
            // SIDs are compared case-sensitively, so db1 and DB1 make two entries.
            if (job.sid.equals(sid)) {
                return job;
            }
        }
        // The first use of a SID needs its config in Settings; the log directory is that config's
        // path for the JOB_DIRECTORY name.
        UpgradeConfig uc = settings.findUpgradeConfigFromSID(sid);
        JobStatus job = new JobStatus(sid, uc.path(Directories.JOB_DIRECTORY.name()));
        jobs.add(job);
        return job;
    }
}

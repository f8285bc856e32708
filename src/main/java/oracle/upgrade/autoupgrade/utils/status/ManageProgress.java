package oracle.upgrade.autoupgrade.utils.status;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;

import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * The progress of every job of the run, per SID, written as progress.json in the status
 * directory.
 */
public class ManageProgress {

    private static ManageProgress instance = null;

    private final Progress progress = new Progress();

    /**
     * The jobs of the run, by SID.
     */
    public static class Progress {
        private final Map<String, JobProgress> jobs = Collections.synchronizedMap(new LinkedHashMap<>());

        public void setJobNo(String sid, int jobNo) {
            jobs.computeIfAbsent(sid, JobProgress::new).jobNo = jobNo;
        }

        /**
         * The progress of the job of a SID, or null when no job was recorded for it.
         */
        public JobProgress getJob(String sid) {
            return jobs.get(sid);
        }
    }

    /**
     * The stage a job is in, whether it is done, and the upgrade progress of its containers.
     */
    public static class JobProgress {
        private final String sid;
        private int jobNo;
        private String currentStage = "";
        private boolean done = false;
        private final Map<String, JsonObject> containers = new LinkedHashMap<>();

        JobProgress(String sid) {
            this.sid = sid;
        }

        public void setCurrentStage(String currentStage) {
            this.currentStage = currentStage;
        }

        public void setJobDone() {
            this.done = true;
        }
    }

    private ManageProgress() {
    }

    public static synchronized ManageProgress getInstance() {
        if (instance == null) {
            instance = new ManageProgress();
        }
        return instance;
    }

    /**
     * The next getInstance call builds an empty progress.
     */
    public static synchronized void reset() {
        instance = null;
    }

    public Progress getProgress() {
        return progress;
    }

    /**
     * Records the upgrade progress of one container and rewrites progress.json; a failed write is
     * only warned about.
     */
    public synchronized void updateUpgradeStatus(String statusDir, String sid, String conName, String operation,
                                                 String isProgressing, int percent, String leftToDo, String message,
                                                 UpgLogger logger) {
        JobProgress job = progress.jobs.computeIfAbsent(sid, JobProgress::new);
        job.containers.put(String.valueOf(conName), Json.createObjectBuilder()
                .add("name", String.valueOf(conName))
                .add("operation", String.valueOf(operation))
                .add("progressing", String.valueOf(isProgressing))
                .add("percent", percent)
                .add("remaining", String.valueOf(leftToDo))
                .add("message", String.valueOf(message)).build());
        try {
            writeJsonStatus(statusDir);
        } catch (UpgException e) {
            logger.warn(e.getMessage(), e);
        }
    }

    public synchronized void writeJsonStatus(String statusDir) throws UpgException {
        JsonArrayBuilder jobArray = Json.createArrayBuilder();
        synchronized (progress.jobs) {
            for (JobProgress job : progress.jobs.values()) {
                JsonArrayBuilder containerArray = Json.createArrayBuilder();
                job.containers.values().forEach(containerArray::add);
                jobArray.add(Json.createObjectBuilder()
                        .add("sid", job.sid)
                        .add("jobNo", job.jobNo)
                        .add("currentStage", job.currentStage)
                        .add("done", job.done)
                        .add("containers", containerArray));
            }
        }
        String json = Json.createObjectBuilder().add("jobs", jobArray).build().toString();
        try {
            Files.write(Paths.get(statusDir, "progress.json"), json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UpgException(e.getMessage());
        }
    }
}

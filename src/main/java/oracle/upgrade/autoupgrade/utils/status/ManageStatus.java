/*
 * Keeps each database's per-module results and turns them into report files in the status
 * directory of the first configured upgrade entry. Each writeJsonStatus call asks ManageProgress
 * to write its own status and removes the module's old .success and .failure markers. It then
 * records the result in the shared Status, rewrites status.json with the whole Status, and creates
 * the new marker. writeHtmlStatus later reads the same Status and fills the status.html template
 * and a matching plain-text status.log, with one block per job from generateJobsInfo and one table
 * row per module from genStageTable. One shared instance is reached through getInstance, and reset
 * discards it so the next call starts with an empty Status and a fresh progress object.
 */
package oracle.upgrade.autoupgrade.utils.status;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.ModuleStatus;
import oracle.upgrade.autoupgrade.utils.pojos.Status;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.Mark;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Holds state across calls: statusDirPrefix is recomputed on every JSON write, statusPath is set
 * only by writeHtmlStatus and is needed by the relativize calls in the HTML helpers, and
 * finishedWithErrorJobs is appended to while the HTML report is built.
 */
public class ManageStatus {
    private final Language lang = Language.getInstance();
    private Status status;
    /**
     * Status directory plus a separator, reassigned at the start of each writeJsonStatus; the
     * marker and status.json paths are built from it.
     */
    private String statusDirPrefix = "";
    private final ManageProgress progress;
    private final Settings settings = Settings.getInstance();
    /**
     * Base for turning report paths into relative links; writeHtmlStatus assigns it before
     * generateJobsInfo runs, and the helpers rely on that order.
     */
    private Path statusPath;
    private static ManageStatus instance = null;
    /**
     * Filled by genStageTable when a prechecks checklist has a blocking check;
     * getFinishedWithErrorJobs hands out this same list object.
     */
    private List<Job> finishedWithErrorJobs = new ArrayList<>();
    /**
     * Classpath prefix for the HTML templates read by ResourceFinder: status.html for the page and
     * job.html once per job.
     */
    private String base = "autoupgrade/templates/";
    /**
     * Resets ManageProgress first so the progress object paired with this Status is new, then
     * builds an empty Status from the current Settings.
     */
    private ManageStatus() {
        ManageProgress.reset();
        progress = ManageProgress.getInstance();
        status = new Status(Settings.getInstance());
    }

    /**
     * Creates the shared instance on the first call and returns that same object until reset
     * clears it.
     */
    public static ManageStatus getInstance() {
        if (null == instance) {
            instance = new ManageStatus();
        }
        return instance;
    }

    /**
     * Drops the shared instance; the next getInstance builds a new one, which also resets
     * ManageProgress, so recorded statuses and collected jobs are no longer reachable through it.
     */
    public static void reset() {
        instance = null;
    }

    public ManageProgress getManageProgress() {
        return progress;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Replaces the Status that later writes serialise and reports read; the progress object is
     * left as it is.
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Sets the job number in both the Status and the progress data, since each is written to its
     * own file.
     */
    public void setJobNo(String sid, int jobNo) {
        status.setJobNo(sid, jobNo);
        progress.getProgress().setJobNo(sid, jobNo);
    }

    /**
     * Synchronized so concurrent callers update the shared Status one at a time; the int status is
     * the numeric result, which writeJsonStatus treats as success only when it is 0.
     */
    private synchronized void addStatus(String sid, String moduleName, int status, String cause,
            String reason, String action, String info, boolean isExecutionError,
            String errorMsg) {
        this.status.addStatus(sid, moduleName, status, cause, reason, action, info, isExecutionError, errorMsg);
    }

    /**
     * Wrapper around the throwing variant: an UpgException from any file write becomes a warning,
     * in English and in the local language, and the run continues. The in-memory Status is still
     * updated in that case, because the record is added before the collected failure is thrown.
     */
    public synchronized void writeJsonStatus(final UpgLogger logger, final String sid, final String moduleName,
            final int status, final String cause, final String reason, final String action,
            final String info, boolean isExecutionError, final String errorMsg) {
        String msgeng, msgloc;
        try {
            writeJsonStatus(sid, moduleName, status, cause, reason, action, info, isExecutionError, errorMsg);
        } catch (UpgException ee) {
            msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(), lang.entxt("CONTINUE"));
            msgloc = lang.txt("ERROR_WRITING_FILE", ee.getMessage(), lang.txt("CONTINUE"));
            logger.warn(msgeng, ee, msgloc);
        }
    }

    /**
     * Records one module result and rewrites the files on disk in a fixed order: progress file,
     * removal of both old markers, in-memory update, status.json, then the new marker. A failed
     * step does not stop the later ones; only the first exception is kept, and it is rethrown at
     * the end as an UpgException with '-' and the failing path appended.
     */
    public synchronized void writeJsonStatus(final String sid, final String moduleName, final int status, final String cause,
            final String reason, final String action, final String info, boolean isExecutionError, final String errorMsg)
            throws UpgException {
        // Uses the status directory of the first configuration entry whatever the sid is, so the
        // files of every database land in that one directory.
        final String statusDir = Settings.getInstance().getUpgradeConfigEntries().get(0).path(Directories.STATUS_DIR.name());
        statusDirPrefix = statusDir + Constants.FILE_SEP;
        String jsonData = " ";
        final String statusJsonFile = statusDirPrefix + "status.json";
        BufferedWriter bw = null;
        FileWriter fw = null;
        File markerFile = null;
        boolean isDeleted;
        Exception exception = null;
        String exceptionFile = "";

        // Default cause when the caller passes null: the localized DONE for status 0 and ERROR for
        // any other value.
        final String msgcauseloc = (0 == status) ? lang.txt("DONE") : lang.txt("ERROR");
        // Marker names are the sid, an underscore and the lower-cased module name; for example,
        // sid DB1, module PRECHECKS and status 0 give DB1_prechecks.success, and a nonzero status
        // gives DB1_prechecks.failure.
        final String moduleFileNameSuccess = statusDirPrefix + sid + "_" + moduleName.toLowerCase() + ".success";
        final String moduleFileNameFailure = statusDirPrefix + sid + "_" + moduleName.toLowerCase() + ".failure";
        final String moduleFileName = (0 == status) ? moduleFileNameSuccess : moduleFileNameFailure;
        // The progress file is written first; its failure is remembered instead of thrown, so the
        // status files are still updated.
        try {
            getManageProgress().writeJsonStatus(statusDir);
        } catch (UpgException e) {
            exception = e;
        }
        // Both old markers are removed before the new one is created, so a module whose result
        // changes on a rerun does not keep a marker for its earlier result.
        markerFile = new File(moduleFileNameSuccess);
        if (markerFile.exists()) {
            try {
                isDeleted = markerFile.delete();
            } catch (Exception e) {
                // Only the first failure is kept; exceptionFile records which file it came from,
                // for the message thrown at the end.
                if (exception == null) {
                    exception = e;
                    exceptionFile = "-" + moduleFileNameSuccess;
                }
            }
        }
        markerFile = new File(moduleFileNameFailure);
        if (markerFile.exists()) {
            try {
                isDeleted = markerFile.delete();
            } catch (Exception e) {
                if (exception == null) {
                    exception = e;
                    exceptionFile = "-" + moduleFileNameFailure;
                }
            }
        }
        // The Status is updated before it is serialised, so the written JSON includes this result.
        addStatus(sid, moduleName, status, (null == cause) ? msgcauseloc : cause,
              reason, action, info, isExecutionError, errorMsg);

        JsonWriter writer = null;
        StringWriter sw = null;
        try {
            // Pretty printing is switched on through the writer factory configuration; the whole
            // Status is rendered to a string first and then written to status.json, replacing its
            // previous contents.
            final HashMap<String, Boolean> config = new HashMap<> ();
            config.put(JsonGenerator.PRETTY_PRINTING, true);
            JsonWriterFactory writerFactory = Json.createWriterFactory(config);
            sw = new StringWriter();
            writer = writerFactory.createWriter(sw);
            writer.writeObject(this.status.getJson());
            jsonData = sw.toString();
            fw = new FileWriter(statusJsonFile);
            bw = new BufferedWriter(fw);
            bw.write(jsonData);
        } catch (IOException e) {
            if (exception == null) {
                exception = e;
                exceptionFile = "-" + statusJsonFile;
            }
        } finally {
            // The buffered writer is closed before the FileWriter beneath it so its buffer reaches
            // the file; close failures are ignored so they cannot replace the first recorded
            // exception.
            if (null != bw) {
                try {
                    bw.close();
                } catch (IOException ex) {
                }
            }
            if (null != fw) {
                try {
                    fw.close();
                } catch (IOException ex) {
                }
            }
            if (null != sw) {
                try {
                    sw.close();
                } catch (IOException ex) {
                }
            }
            if (null != writer) {
                try {
                    writer.close();
                } catch (Exception ex) {
                }
            }
        }
        // Opening a FileWriter is enough to create the empty marker file; nothing is written to
        // it.
        try {
            fw = new FileWriter(moduleFileName);
            bw = new BufferedWriter(fw);
        } catch (IOException e) {
            if (exception == null) {
                exception = e;
                exceptionFile = "-" + moduleFileName;
            }
        } finally {
            if (null != bw) {
                try {
                    bw.close();
                } catch (IOException ex) {
                }
            }
            if (null != fw) {
                try {
                    fw.close();
                } catch (IOException ex) {
                }
            }
        }
        // Thrown only after every step has run; for example, a failed status.json write yields the
        // IOException message followed by '-' and that file's path.
        if (exception != null) {
            throw new UpgException(exception.getMessage() + exceptionFile );
        }
    }

    /**
     * Writes status.html from the template and a plain-text status.log carrying the same data, and
     * returns at once when there is no configuration entry. One catch covers both writers, so an
     * IOException is logged once for each file name.
     */
    public void writeHtmlStatus(UpgLogger logger) {
        if (Settings.getInstance().getUpgradeConfigEntries() == null || Settings.getInstance().getUpgradeConfigEntries().size() == 0) {
            return;
        }
        logger.info(lang.entxt("START"));
        String statusDir = Settings.getInstance().getUpgradeConfigEntries().get(0).path(Directories.STATUS_DIR.name());
        String htmlStatusFile = statusDir + Constants.FILE_SEP + "status.html";
        String txtStatusFile  = statusDir + Constants.FILE_SEP + "status.log";
        // The helpers make report paths relative to this directory, so the links work from where
        // status.html is stored.
        statusPath = Paths.get(statusDir); // Set base directory.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(new File(htmlStatusFile)));
            BufferedWriter bwTxt = new BufferedWriter(new FileWriter(new File(txtStatusFile)))) {
            // The text report is collected in memory because generateJobsInfo and genStageTable
            // append to this same builder; it is written only after the HTML has been merged.
            StringBuilder txtContent = new StringBuilder();

            txtContent.append("==========================================").append(Constants.NEW_LINE);
            txtContent.append("          Autoupgrade Summary Report").append(Constants.NEW_LINE);
            txtContent.append("==========================================").append(Constants.NEW_LINE);
            txtContent.append("[Date]           ").append((new Date()).toString()).append(Constants.NEW_LINE);
            txtContent.append("[Number of Jobs] ").append(String.valueOf(status.getTotalJobs())).append(Constants.NEW_LINE);
            // Placeholders in the template look like {{key}}: upper-case keys receive localized
            // labels and lower-case keys receive data. The job blocks are rendered before the
            // merge because jobsInfo is one of the values.
            ResourceFinder finder = new ResourceFinder(base + "status.html");
            String layout = finder.getResourceAsText();
            Map<String,String> map = new HashMap<String,String> ();
            map.put("DATE", lang.txt("DATE"));
            map.put("SUMMARY_PAGE", lang.txt("SUMMARY_PAGE"));
            map.put("JOB_COUNT", lang.txt("JOB_COUNT"));
            map.put("date", (new Date()).toString());
            map.put("jobCount", String.valueOf(status.getTotalJobs()));
            map.put("jobsInfo", generateJobsInfo(logger, txtContent));
            map.put("copyrightYear", String.valueOf(Utilities.getCurrentYear()));
            bw.write(mergeTags(layout, map));
            bwTxt.write(txtContent.toString());
        } catch (IOException e) {
            String msgeng = lang.entxt("ERROR_WRITING_FILE", htmlStatusFile);
            String msgloc = lang.txt("ERROR_WRITING_FILE", htmlStatusFile);
            logger.error(msgeng, e, msgloc);
            msgeng = lang.entxt("ERROR_WRITING_FILE", txtStatusFile);
            msgloc = lang.txt("ERROR_WRITING_FILE", txtStatusFile);
            logger.error(msgeng, e, msgloc);
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Renders one job.html block per job in Status and appends a matching section to the text
     * report; the template text is loaded again for every job.
     */
    private String generateJobsInfo(UpgLogger logger, StringBuilder txtContent) {
        StringBuilder sb = new StringBuilder();
        for(Status.JobStatus jobStatus : status.getJobs()) {
            ResourceFinder finder = new ResourceFinder(base + "job.html");
            String jobInfo = finder.getResourceAsText();
            Map<String,String> map = new HashMap<String,String> ();
            map.put("STAGE_LIST", lang.txt("STAGE_LIST"));
            map.put("UPGRADE_SUMMARY", lang.txt("UPGRADE_SUMMARY"));
            map.put("JOB_ID", lang.txt("JOB_ID"));
            map.put("DATABASE", lang.txt("DATABASE"));
            map.put("SOURCE_VERSION", lang.txt("SOURCE_VERSION"));
            map.put("TARGET_VERSION", lang.txt("TARGET_VERSION"));
            map.put("jobNo", String.valueOf(jobStatus.getJobNo()));
            String srcVersion = "";
            String tgtVersion = "";
            String dbName = jobStatus.getsid();
            String summary;
            UpgradeConfig cfg = null;
            // Looks for the configuration whose SID equals the job's sid and stops at the first
            // match. Without a match, the database name falls back to the sid and both versions
            // stay empty.
            for(UpgradeConfig config : Settings.getInstance().getUpgradeConfigEntries()) {
                if (!config.getSID().equals(jobStatus.getsid())) {
                    continue;
                }
                cfg = config;
                dbName = config.getDbName();
                srcVersion = config.getSourceVersion();
                tgtVersion = config.getTargetVersion();
                break;
            }
            // Each job section in status.log starts with its ID, database name and versions, then
            // a dashed line before the stage details.
            txtContent.append("==========================================").append(Constants.NEW_LINE);
            txtContent.append("[Job ID] ").append(String.valueOf(jobStatus.getJobNo())).append(Constants.NEW_LINE);
            txtContent.append("==========================================").append(Constants.NEW_LINE);
            txtContent.append("[DB Name]                ").append(dbName).append(Constants.NEW_LINE);
            txtContent.append("[Version Before Upgrade] ").append(srcVersion).append(Constants.NEW_LINE);
            txtContent.append("[Version After Upgrade]  ").append(tgtVersion).append(Constants.NEW_LINE);
            txtContent.append("------------------------------------------").append(Constants.NEW_LINE);
            // With no matching configuration the stage table is skipped and stageInfo never enters
            // the map, so mergeTags leaves the {{stageInfo}} tag as it is.
            if (cfg == null) {
                logger.warn(lang.entxt("CONFIG_NOT_FOUND"), lang.txt("CONFIG_NOT_FOUND"));
            } else {
                map.put("stageInfo", genStageTable(jobStatus, logger, cfg, txtContent));
            }
            map.put("database", dbName);
            map.put("sourceVersion", srcVersion);
            map.put("targetVersion", tgtVersion);

            // The upgrade summary is looked up only in deploy or upgrade mode; in any other deploy
            // mode the cell shows the localized NOT_APPLICABLE text.
            DeployMode mode = settings.getDepMode();
            if (mode != DeployMode.DEPLOY && mode != DeployMode.UPGRADE) {
                summary = lang.txt("NOT_APPLICABLE");
            } else {
                // Mode = deploy or upgrade
                Path upgSummary = Paths.get(jobStatus.getlogDirectory(), "dbupgrade", "upg_summary.log");
                // The summary is expected at logDirectory/dbupgrade/upg_summary.log; when it is
                // absent, the localized not-found message is both logged and shown in the cell.
                if (!Files.exists(upgSummary)) {
                    final String msgeng = lang.entxt("FILE_NOT_FOUND", upgSummary);
                    final String msgloc = lang.txt("FILE_NOT_FOUND", upgSummary);
                    logger.info(msgeng, msgloc);
                    summary = msgloc;
                    txtContent.append("Upgrade Summary ").append(upgSummary).append(" not found").
                        append(Constants.NEW_LINE);
                } else {
                    // The link is relative to the status directory; for example, status directory
                    // /a/status and summary /a/job1/dbupgrade/upg_summary.log give
                    // ../job1/dbupgrade/upg_summary.log.
                    Path relativePath = statusPath.relativize(upgSummary);
                    summary = "<a href=\"" + relativePath + "\">Upgrade Summary Report</a>";
                    txtContent.append("Upgrade Summary: ").append(upgSummary).append(Constants.NEW_LINE);
                }
            }
            map.put("summary", summary);
            sb.append(mergeTags(jobInfo, map));
        }
        return sb.toString();
    }

    /**
     * Builds the HTML stage table for one job, one row per module in Status order, and appends a
     * matching text block for each module. Start time and duration come from the job's marks in
     * AutoUpgMain.jobsTable, and the contents of the detail cell depend on the module name.
     */
    private String genStageTable(Status.JobStatus jobStatus, UpgLogger logger, UpgradeConfig cfg, StringBuilder txtContent)
    {
        // Null when the jobs table has no entry for this number; the time cells are then left
        // blank, and the GRP details are skipped.
        final Job job = AutoUpgMain.jobsTable.get(jobStatus.getJobNo());
        StringBuilder sb = new StringBuilder();
        // Lower-cased database name used to build the precheck and postcheck report file names.
        final String dbName = cfg.getDbName().toLowerCase();
        sb.append("<table class=\"GeneratedTable\"><thead><tr>");
        sb.append("<th>").append(lang.txt("STAGE_NAME")).append("</th>");
        sb.append("<th>").append(lang.txt("STATUS")).append("</th>");
        sb.append("<th>").append(lang.txt("START_TIME")).append("</th>");
        sb.append("<th>").append(lang.txt("DURATION")).append("</th>");
        sb.append("<th>").append(lang.txt("LOG_DIR")).append("</th>");
        sb.append("<th>").append(lang.txt("DETAIL")).append("</th>");
        sb.append("</tr></thead><tbody>");
        String durationStr;
        String startTimeStr;
        for(ModuleStatus moduleStatus : jobStatus.getModules()) {
            durationStr = " ";
            startTimeStr = " ";
            sb.append("<tr>");
            sb.append("<td>").append(moduleStatus.getModuleName()).append("</td>");
            // Any nonzero module status is shown as a failure, in both the HTML and the text
            // report.
            sb.append("<td>").append(moduleStatus.getStatus() == 0 ? lang.txt("MSG_SUCCESS") : lang.txt("MSG_FAILURE")).append("</td>");
            txtContent.append("[Stage Name]    ").append(moduleStatus.getModuleName()).append(Constants.NEW_LINE);
            txtContent.append("[Status]        ").append(moduleStatus.getStatus() == 0 ? "SUCCESS" : "FAILURE").append(Constants.NEW_LINE);

            // Generate start/duration
            if (job != null) {
                LocalDateTime startTime;
                // Uses the first mark whose stage name equals the module name, and stops there
                // even if that mark has no start time, which leaves both cells blank.
                for(Mark mark : job.getMarks()) {
                    if (!mark.getStage().name().equals(moduleStatus.getModuleName())) {
                        // Find the matching stage.
                        continue;
                    }
                    Optional<LocalDateTime> start = mark.getStart();
                    Optional<LocalDateTime> end = mark.getEnd();

                    if (start.isPresent()) {
                        startTime = start.get();
                        startTimeStr = startTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

                        if (end.isPresent()) {
                            // Calculate duration
                            Duration duration = Duration.between(start.get(), end.get());
                            // Hours are not padded, while minutes and seconds have two digits; for
                            // example, 3725 seconds gives 1:02:05. Hours do not wrap at a day, so
                            // 26 hours show as 26:00:00.
                            durationStr = String.format("%d:%02d:%02d",
                                duration.toHours(),
                                (duration.toMinutes() % 60),
                                ((duration.toMillis() / 1000) % 60));
                        }
                    }
                    break;
                }
                txtContent.append("[Start Time]    ").append(startTimeStr).append(Constants.NEW_LINE);
                txtContent.append("[Duration]      ").append(durationStr).append(Constants.NEW_LINE);
                sb.append("<td>").append(startTimeStr).append("</td>");
                sb.append("<td>").append(durationStr).append("</td>");
            } else {
                // Without a job the HTML keeps its column count with two empty cells, and the text
                // report gets no start or duration lines.
                sb.append("<td></td><td></td>"); //Start | Duration
            }

            // Generate log directory
            Path logDir = Paths.get(jobStatus.getlogDirectory(), moduleStatus.getModuleName().toLowerCase());
            if (Files.exists(logDir)) {
                txtContent.append("[Log Directory] ").append(logDir).append(Constants.NEW_LINE);
                sb.append("<td>").append(logDir.toString()).append("</td>");
            } else {
                sb.append("<td></td>");
            }

            sb.append("<td>");
            // Prechecks show a link to the HTML report when it exists and the not-found text
            // otherwise; the text report names the .log path in both cases.
            if (moduleStatus.getModuleName().equals("PRECHECKS")) {
                Path precheckReport = Paths.get(jobStatus.getlogDirectory(), "prechecks", dbName + "_preupgrade.html");
                Path precheckTxtReport = Paths.get(jobStatus.getlogDirectory(), "prechecks", dbName + "_preupgrade.log");
                if (!Files.exists(precheckReport)) {
                    String msgeng = lang.entxt("FILE_NOT_FOUND", precheckReport);
                    String msgloc = lang.txt("FILE_NOT_FOUND", precheckReport);
                    logger.warn(msgeng, msgloc);
                    sb.append(msgloc);
                } else {
                    Path relativePath = statusPath.relativize(precheckReport);
                    sb.append("<p><a href=\"" + relativePath + "\">" + lang.txt("PRECHECK_REPORT") + "</a></p>");
                }
                txtContent.append("[Detail]        ").append(precheckTxtReport).append(Constants.NEW_LINE);
                boolean analyzePassed = true;
                final String precheckJsonFile = jobStatus.getlogDirectory() + Constants.FILE_SEP + "prechecks" + Constants.FILE_SEP +
                                          dbName + "_checklist.json";
                // The checklist JSON decides pass or fail: a check blocks only when its severity
                // is ERROR and fixup_available is NO. Each container with blocking checks gets one
                // line; for example, container X with blocking checks A and B gives the
                // PRECHECK_FAILURE text for X followed by [A, B].
                if (new File(precheckJsonFile).exists()) {
                    try (JsonReader jsonReader = Json.createReader(new InputStreamReader(new FileInputStream(new File(precheckJsonFile))))) {
                        JsonObject home = jsonReader.readObject();
                        jsonReader.close();
                        JsonArray containerList = home.getJsonArray("containers");
                        for (int i = 0; i < containerList.size(); i++) {
                            JsonObject container = containerList.getJsonObject(i);
                            boolean containerPassed = true;
                            String containerName = container.getString("containername");
                            JsonArray checkList = container.getJsonArray("checks");
                            for (int j = 0; j < checkList.size(); j++) {
                                JsonObject check = checkList.getJsonObject(j);
                                String checkName = check.getString("checkname");
                                String severity = check.getString("severity");
                                String fixupAvailable = check.getString("fixup_available");
                                if (severity.equals("ERROR") && fixupAvailable.equals("NO")) {
                                    analyzePassed = false;
                                    // containerPassed flags the first blocking check of a
                                    // container, which opens the bracket; later checks in that
                                    // container are preceded by a comma.
                                    if (containerPassed) {
                                        sb.append("<p>").append(lang.txt("PRECHECK_FAILURE", containerName)).append("<br>").append("[");
                                        txtContent.append("                ").append(lang.entxt("PRECHECK_FAILURE", containerName)).append(Constants.NEW_LINE).
                                            append("                [");
                                        containerPassed = false;
                                    } else {
                                        sb.append(", ");
                                        txtContent.append(", ");
                                    }
                                    sb.append(checkName);
                                    txtContent.append(checkName);
                                }
                            }
                            if (!containerPassed) {
                                sb.append("]</p>");
                                txtContent.append("]").append(Constants.NEW_LINE);
                            }
                        }

                        // The success text appears only when no container had a blocking check;
                        // otherwise the job is added to finishedWithErrorJobs. Without a checklist
                        // file, neither happens.
                        if (analyzePassed) {
                            sb.append("<p>").append(lang.txt("PRECHECK_SUCCESS")).append("</p>");
                            txtContent.append("                ").append(lang.entxt("PRECHECK_SUCCESS")).append(Constants.NEW_LINE);
                        } else {
                            finishedWithErrorJobs.add(job);
                        }
                    } catch (Exception e) {
                        logger.warn(e.getMessage());
                        logger.warn(lang.entxt("ERROR_PRECHECK_JSON"), lang.txt("ERROR_PRECHECK_JSON"));
                    }
                }
            } else if (moduleStatus.getModuleName().equals("POSTCHECKS")) {
                // Postchecks follow the same link-or-not-found rule as prechecks, then list one
                // PDB per line from getStandbyNonePdbList when that list is non-empty.
                Path postcheckReport = Paths.get(jobStatus.getlogDirectory(), "postchecks", dbName + "_postupgrade.html");
                Path postcheckTxtReport = Paths.get(jobStatus.getlogDirectory(), "postchecks", dbName + "_postupgrade.log");
                if (!Files.exists(postcheckReport)) {
                    String msgeng = lang.entxt("FILE_NOT_FOUND", postcheckReport);
                    String msgloc = lang.txt("FILE_NOT_FOUND", postcheckReport);
                    logger.warn(msgeng, msgloc);
                    sb.append(msgloc);
                } else {
                    Path relativePath = statusPath.relativize(postcheckReport);
                    sb.append("<p><a href=\"" + relativePath + "\">" + lang.txt("POSTCHECK_REPORT") + "</a></p>");
                }
                txtContent.append("[Detail]        ").append(postcheckTxtReport).append(Constants.NEW_LINE);
                List<String> pdbList = Utilities.getStandbyNonePdbList(cfg);
                if (pdbList != null && pdbList.size() > 0) {
                    sb.append(lang.txt("FINAL_PDB_STANDBY_NONE", postcheckReport)).append("<br>");
                    txtContent.append("                ").append(lang.entxt("FINAL_PDB_STANDBY_NONE", postcheckTxtReport)).append(Constants.NEW_LINE);
                    for (String pdbName : pdbList) {
                        sb.append(pdbName).append("<br>");
                        txtContent.append("                 ").append(pdbName).append(Constants.NEW_LINE);;
                    }
                }
            } else if (moduleStatus.getModuleName().equals("GRP") && job != null) {
                // The job's database name is used to look up the configuration. Nothing is shown
                // when the jobs table has no such job or no group name is returned.
                final UpgradeConfig upgcfg = Settings.getInstance().findUpgradeConfigFromSID(job.getDbname());
                final String grpName = job.getGrpName(upgcfg);
                if (grpName != null) {
                    sb.append("<p>").append(lang.txt("DROP_GRP")).append("<br>").append(grpName).append("<br>").append("</p>");
                    txtContent.append("[Detail]        ").append(lang.entxt("DROP_GRP")).append(Constants.NEW_LINE).
                        append("                 ").append(grpName).append(Constants.NEW_LINE);
                }
            } else if (moduleStatus.getModuleName().equals("DRAIN")) {
                // Drain details come from two files in the configuration's temp directory, named
                // with the SID. Each file is shown only if it exists and is readable: a heading
                // first, then every line of the file as its own entry.
                Path deferListFile = Paths.get(cfg.path(Directories.TEMP_DIR.name()), "defer_logging_list_" + cfg.getSID());
                String currentLine;
                if (Files.exists(deferListFile)) {
                    if (Files.isReadable(deferListFile)) {
                        try (BufferedReader reader = Files.newBufferedReader(deferListFile, Charset.forName("UTF-8"))) {
                            sb.append(lang.txt("FINAL_ENABLE_LOGGING")).append("<br>");
                            txtContent.append("[Detail]        ").append(lang.entxt("FINAL_ENABLE_LOGGING")).append(Constants.NEW_LINE);

                            while ((currentLine = reader.readLine()) != null) {
                                sb.append(currentLine).append("<br>");
                                txtContent.append("                 ").append(currentLine).append(Constants.NEW_LINE);
                            }
                        } catch (IOException e) {
                            // A read failure is logged as a warning for this file but as an error
                            // for the broker file below; the heading and any lines read before the
                            // failure stay in the output.
                            final String msgeng = lang.entxt("IOEXCEPTION_ERROR") + " " + deferListFile + " " + e.getMessage();
                            final String msgloc = lang.txt("IOEXCEPTION_ERROR") + " " + deferListFile;
                            logger.warn(msgeng, e, msgloc);
                        }
                    }
                }
                Path disableDGBrokerFile = Paths.get(cfg.path(Directories.TEMP_DIR.name()), "dg_broker_disable_" + cfg.getSID());
                if (Files.exists(disableDGBrokerFile)) {
                    if (Files.isReadable(disableDGBrokerFile)) {
                        try (BufferedReader reader = Files.newBufferedReader(disableDGBrokerFile, Charset.forName("UTF-8"))) {
                            sb.append(lang.txt("FINAL_ENABLE_DGBROKER")).append("<br>");
                            txtContent.append("[Detail]        ").append(lang.entxt("FINAL_ENABLE_DGBROKER")).append(Constants.NEW_LINE);
                            while ((currentLine = reader.readLine()) != null) {
                                sb.append(currentLine).append("<br>");
                                txtContent.append("                 ").append(currentLine).append(Constants.NEW_LINE);
                            }
                        } catch (IOException e) {
                            final String msgeng = lang.entxt("IOEXCEPTION_ERROR") + " " + disableDGBrokerFile + " " + e.getMessage();
                            final String msgloc = lang.txt("IOEXCEPTION_ERROR") + " " + disableDGBrokerFile;
                            logger.error(msgeng, e, msgloc);
                        }
                    }
                }
            }
            // Prechecks rows leave out the recorded errors because their detail cell holds the
            // checklist summary. Every other module lists each error's six fields, in the HTML
            // only and not in status.log.
            if (!moduleStatus.getModuleName().equals("PRECHECKS")) {
                for(ModuleStatus.Error error : moduleStatus.getErrors()) {
                    sb.append(lang.txt("ERR_CAUSE")).append(error.getCause()).append("<br>");
                    sb.append(lang.txt("ERR_REASON")).append(error.getReason()).append("<br>");
                    sb.append(lang.txt("ERR_ACTION")).append(error.getAction()).append("<br>");
                    sb.append(lang.txt("ERR_INFO")).append(error.getInfo()).append("<br>");
                    sb.append(lang.txt("ERR_EXECUTION_ERROR")).append((error.getIsExecutionError()) ?
                        lang.txt("ERR_YES") : lang.txt("ERR_NO")).append("<br>");
                    sb.append(lang.txt("ERR_ERROR_MESSAGE")).append(error.getErrorMsg()).append("<br>").append("<br>");
                }
            }
            sb.append("</td>");
            sb.append("</tr>");
            txtContent.append("------------------------------------------").append(Constants.NEW_LINE);
        }
        sb.append("</tbody></table>");
        return sb.toString();
    }

    /* mustache style merge.*/
    private String mergeTags(String source, Map<String,String> map)
    {
        // Replaces every occurrence of {{key}} for each key in the map; keys with null values and
        // tags not in the map are left unchanged. For example, 'Jobs: {{jobCount}}' with
        // jobCount=2 gives 'Jobs: 2'.
        String tagValue = "";
        for(String tag: map.keySet()) {
            tagValue = map.get(tag);
            if (tagValue != null) {
                source = source.replace("{{"+tag+"}}", tagValue);
            }
        }
        return source;
    }

    // Jobs whose prechecks found errors without an available fixup
    public List<Job> getFinishedWithErrorJobs() {
        // Returns the list object itself rather than a copy, so callers see jobs added by later
        // reports.
        return finishedWithErrorJobs;
    }
}

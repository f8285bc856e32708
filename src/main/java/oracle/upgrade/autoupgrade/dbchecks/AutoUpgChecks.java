/*
 * Runs the checks and fixups of one job stage against one database. judge loads a SteadyData
 * snapshot for the stage and hands it to UpgradeChecks.run. runDBChecks writes the returned checks
 * as a JSON checklist and a text report in the stage's directory, while runDBFixups judges again
 * and runs the fixup SQL of each check the checklist leaves selected. Check and fixup errors are
 * posted as @@-separated messages to the shared queue. stopNow may be called from another thread
 * while judge loads; it turns the stage into a JobAbortRequest.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.JsonWriter;
import javax.json.stream.JsonGenerator;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.SteadyDataInitException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.dbinspector.tools.UpgradeChecks;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The checks engine of a job. The checks of a stage load a SteadyData snapshot of the database,
 * judge it, and write the checklist (JSON) and a report under the job's directory. The fixups of a
 * stage judge the database again and run the repair of each check the checklist selects.
 */
public class AutoUpgChecks extends BackBone implements Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;
    private final BlockingQueue<String> queue;
    /**
     * Set only while judge loads a snapshot, so that stopNow on another thread can reach the
     * running load; volatile makes the assignment visible to that thread.
     */
    private volatile SteadyData steadyData;
    /**
     * Once true it stays true, so every later judge call on this object aborts as well.
     */
    private volatile boolean stopped = false;

    public AutoUpgChecks(UpgradeConfig uc, UpgLogger logger, int jobId, BlockingQueue<String> queue) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
        this.queue = queue;
    }

    /**
     * Writes prechecks/<db>_checklist.json and <db>_preupgrade.log (postchecks and
     * _postupgrade.log after the upgrade) and names the checklist in the job context.
     */
    public void runDBChecks(Stage stage) throws AutoUpgException {
        List<UpgradeChecks.Check> checks = judge(stage);
        Path dir = stageDir(stage);
        // Files take the lowercased database name. For example, ORCL at a stage named PRECHECKS
        // gives prechecks/orcl_checklist.json plus the report beside it.
        String db = uc.getDbName().toLowerCase();
        Path checklist = dir.resolve(db + "_checklist.json");
        Path report = dir.resolve(db + (stage.isPost() ? "_postupgrade.log" : "_preupgrade.log"));
        try {
            // Both files are rewritten on each run of the stage, replacing earlier ones.
            Files.write(checklist, checklistJson(stage, checks).getBytes(StandardCharsets.UTF_8));
            Files.write(report, report(stage, checks), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AutoUpgException(Constants.ERROR1300 + "#" + lang.txt("ERROR_WRITING_FILE", checklist, e.getMessage()));
        }
        logger.info(lang.entxt("CHECKS_WRITTEN", checks.size(), checklist, report));
        // Reached only when both files were written, so the context never names a checklist that
        // failed to write.
        addJobContext(ContextValues.checklist, checklist.toString());
    }

    /**
     * Runs the fixup of each check of the stage that the checklist names with runfix YES, in the
     * check's container, and writes what it did to <db>_fixups.log of the stage. Without a
     * checklist every fixup runs.
     */
    public void runDBFixups(Stage stage, String checklist) throws AutoUpgException {
        // null means there is no checklist filter, so every check that has a fixup runs.
        Set<String> selected = checklist != null ? selectedFixups(checklist) : null;
        List<UpgradeChecks.Check> checks = judge(stage);
        // Post-upgrade stages run their fixups through the target home, and other stages through
        // the source home.
        ExecuteSql sql = stage.isPost() ? ExecuteSql.execFromTarget(logger, uc) : ExecuteSql.execFromSource(logger, uc);
        List<String> lines = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        String cause = "";
        for (UpgradeChecks.Check check : checks) {
            // Keys use the container/checkname form that selectedFixups builds, such as PDB1/X.
            // Checks without fixup SQL are always skipped.
            if (check.getFixup() == null
                    || (selected != null && !selected.contains(check.getContainer() + "/" + check.getName()))) {
                continue;
            }
            try {
                sql.simpleQuery(check.getContainer(), check.getFixup());
                lines.add(lang.entxt("FIXUP_DONE", check.getContainer(), check.getName(), check.getFixup()));
            } catch (SQLException e) {
                failed.add(check.getName());
                cause = e.getMessage();
                lines.add(lang.entxt("FIXUP_FAILED", check.getContainer(), check.getName(), check.getFixup(), cause));
                post("fixuperror@@" + stage + "@@" + check.getName() + "@@" + check.getContainer());
            }
        }
        lines.forEach(logger::info);
        // The log is written even when fixups failed, and a write error only warns, so it cannot
        // hide those failures.
        Path log = stageDir(stage).resolve(uc.getDbName().toLowerCase() + "_fixups.log");
        try {
            Files.write(log, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn(lang.entxt("ERROR_WRITING_FILE", log, e.getMessage()), e);
        }
        if (!failed.isEmpty()) {
            // Thrown after the log is written. For example, failed checks A and B give the list
            // [A, B], with B's error as the cause.
            throw new AutoUpgException(Constants.ERROR1301 + "#" + lang.txt("FIXUPS_FAILED", failed, cause));
        }
    }

    /**
     * Stops a load of the database snapshot that is running.
     */
    @Override
    public void stopNow() {
        // The flag is set before the load is stopped, so judge sees it even when the stopped load
        // returns normally.
        stopped = true;
        // Read once into a local variable, because judge clears the field in finally and may do so
        // between the check and the call.
        SteadyData sd = steadyData;
        if (sd != null) {
            sd.stopNow();
        }
    }

    /**
     * Loads the snapshot of the stage and judges it. A load that was stopped is an abort, even
     * when its stopped queries made it fail.
     */
    private List<UpgradeChecks.Check> judge(Stage stage) throws AutoUpgException {
        SteadyData sd;
        try {
            // The field is set before loadContext, the call that stopNow must interrupt, and is
            // cleared in finally once the load ends either way.
            sd = SteadyData.newSoftInstance(uc, logger, stage, jobId);
            steadyData = sd;
            sd.loadContext();
        } catch (SteadyDataInitException | RuntimeException e) {
            // Any error while stopped, or an abort raised from inside the load, becomes a fresh
            // JobAbortRequest, so a stopped job never reports CHECKS_LOAD_FAILED.
            if (stopped || e instanceof JobAbortRequest) {
                throw new JobAbortRequest();
            }
            logger.error(lang.entxt("CHECKS_LOAD_FAILED", uc.getDbName(), stage), e,
                    lang.txt("CHECKS_LOAD_FAILED", uc.getDbName(), stage));
            throw new AutoUpgException(Constants.ERROR1300 + "#" + lang.txt("CHECKS_LOAD_FAILED", uc.getDbName(), stage));
        } finally {
            steadyData = null;
        }
        // A load that returned normally still aborts when this object was stopped or the snapshot
        // is still processing, instead of being judged.
        if (stopped || sd.isProcessing()) {
            throw new JobAbortRequest();
        }
        // Each check error that UpgradeChecks.run reports is posted to the queue with the stage,
        // check name and container.
        return UpgradeChecks.run(sd, stage, (name, con) -> post("checkerror@@" + stage + "@@" + name + "@@" + con));
    }

    private void post(String message) {
        try {
            // put waits while the queue has no room. An interrupt drops the message and sets the
            // flag again for the caller.
            queue.put(message);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The stage's directory in the job's directory, such as prechecks or prefixups.
     */
    private Path stageDir(Stage stage) throws AutoUpgException {
        // The directory name is the stage name in lowercase; createDirectories also succeeds when
        // the directory already exists.
        Path dir = Paths.get(uc.path(Directories.JOB_DIRECTORY.name()), stage.name().toLowerCase());
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new AutoUpgException(Constants.ERROR1300 + "#" + lang.txt("MKDIRS_ERROR", dir));
        }
    }

    /**
     * {"dbname":..., "stage":..., "containers":[{"containername":..., "checks":[{"checkname":...,
     * "severity":..., "fixup_available":"YES"|"NO", "runfix":"YES"|"NO", "message":...}]}]}
     */
    private String checklistJson(Stage stage, List<UpgradeChecks.Check> checks) {
        Map<String, JsonArrayBuilder> byContainer = new LinkedHashMap<>();
        // Every container of the stage is listed first, in order, so a container without checks
        // still appears with an empty checks array.
        for (String con : UpgradeChecks.containers(uc, stage)) {
            byContainer.put(con, Json.createArrayBuilder());
        }
        for (UpgradeChecks.Check check : checks) {
            // runfix starts equal to fixup_available, so by default exactly the checks that have a
            // fixup are selected for runDBFixups.
            String fixup = check.getFixup() != null ? Constants.YES : Constants.NO;
            byContainer.get(check.getContainer()).add(Json.createObjectBuilder()
                    .add("checkname", check.getName())
                    .add("severity", check.getSeverity())
                    .add("fixup_available", fixup)
                    .add("runfix", fixup)
                    .add("message", check.getMessage()));
        }
        JsonArrayBuilder containers = Json.createArrayBuilder();
        byContainer.forEach((con, list) -> containers.add(Json.createObjectBuilder()
                .add("containername", con).add("checks", list)));
        JsonObject json = Json.createObjectBuilder()
                .add("dbname", uc.getDbName())
                .add("stage", stage.name())
                .add("containers", containers)
                .build();
        StringWriter text = new StringWriter();
        // Closing the writer in try-with-resources flushes the JSON into text before it is
        // returned.
        try (JsonWriter writer = Json.createWriterFactory(Collections.singletonMap(JsonGenerator.PRETTY_PRINTING, true))
                .createWriter(text)) {
            writer.writeObject(json);
        }
        return text.toString();
    }

    private List<String> report(Stage stage, List<UpgradeChecks.Check> checks) {
        List<String> lines = new ArrayList<>();
        lines.add(lang.entxt("CHECKS_REPORT_TITLE", uc.getDbName(), stage, uc.getTargetVersion()));
        // Checks are grouped under each container in the same order as the checklist; a check
        // whose container is not listed appears nowhere.
        for (String con : UpgradeChecks.containers(uc, stage)) {
            lines.add(lang.entxt("CHECKS_REPORT_CONTAINER", con));
            checks.stream().filter(c -> c.getContainer().equals(con)).forEach(c -> lines.add(lang.entxt(
                    "CHECKS_REPORT_LINE", c.getSeverity(), c.getName(), c.getMessage(),
                    c.getFixup() != null ? Constants.YES : Constants.NO)));
        }
        return lines;
    }

    /**
     * "container/checkname" of each check the checklist marks with runfix YES.
     */
    private Set<String> selectedFixups(String checklist) throws AutoUpgException {
        Set<String> selected = new HashSet<>();
        try (JsonReader reader = Json.createReader(new InputStreamReader(new FileInputStream(checklist),
                StandardCharsets.UTF_8))) {
            // A missing or mistyped key raises a RuntimeException from the JSON API, which is
            // reported the same way as an unreadable file.
            JsonArray containers = reader.readObject().getJsonArray("containers");
            for (JsonValue container : containers) {
                String con = container.asJsonObject().getString("containername");
                for (JsonValue check : container.asJsonObject().getJsonArray("checks")) {
                    // runfix is matched without regard to case and defaults to YES, so an entry
                    // without it stays selected. For example, runfix no on PDB1/X removes X in
                    // PDB1 only.
                    if (check.asJsonObject().getString("runfix", Constants.YES).equalsIgnoreCase(Constants.YES)) {
                        selected.add(con + "/" + check.asJsonObject().getString("checkname"));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new AutoUpgException(Constants.ERROR1301 + "#" + lang.txt("ERROR_READING_FILE", checklist, e.getMessage()));
        }
        return selected;
    }
}

/*
 * Checks the status files a run keeps. The first test writes a failed and then a passed PRECHECKS
 * status for job 100. It expects the success marker to replace the failure marker and status.json
 * to hold one module with status 0 and no errors. It then writes a GRP status for a job missing
 * from the jobs table and checks the text report. The second test puts job 7 into the shared jobs
 * table with stage marks set and checks that the summary lists the finished SETUP and PRECHECKS in
 * progress.
 */
package oracle.upgrade.autoupgrade.utils.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.TestRun;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * What a run shows of its jobs: status.json with one marker per stage, and the stage summary.
 */
class ManageStatusTest {

    @TempDir
    Path dir;

    @Test
    void statusJsonKeepsTheLatestOutcomeOfEachStageAndOneMarker() throws Exception {
        UpgradeConfig uc = TestRun.settings(dir, "ORCL");
        uc.setJobId(100);
        Path statusDir = Paths.get(uc.path(Directories.STATUS_DIR.name()));
        Files.createDirectories(statusDir);
        // ManageStatus is reached through getInstance, so it is reset first and the index-0 reads
        // below see only this test's job.
        ManageStatus.reset();
        ManageStatus status = ManageStatus.getInstance();
        status.setJobNo("ORCL", 100);

        // A nonzero status with an error code writes a marker named <SID>_<stage in lower
        // case>.failure.
        status.writeJsonStatus("ORCL", "PRECHECKS", 1, null, "r", "a", "i", true, "UPG-1300");
        assertTrue(Files.exists(statusDir.resolve("ORCL_prechecks.failure")));
        // Status 0 with empty texts writes the success marker and removes the failure marker.
        status.writeJsonStatus("ORCL", "PRECHECKS", 0, null, "", "", "", false, "");
        assertTrue(Files.exists(statusDir.resolve("ORCL_prechecks.success")));
        assertFalse(Files.exists(statusDir.resolve("ORCL_prechecks.failure")));

        JsonObject json = Json.createReader(new StringReader(Files.readString(statusDir.resolve("status.json"))))
                .readObject();
        // Job 0, module 0 must hold the latest PRECHECKS outcome, status 0 with no errors, not the
        // failure written first.
        JsonObject job = json.getJsonArray("jobs").getJsonObject(0);
        assertEquals(100, job.getInt("jobNo"));
        assertEquals(uc.path(Directories.JOB_DIRECTORY.name()), job.getString("logDirectory"));
        JsonObject module = job.getJsonArray("modules").getJsonObject(0);
        assertEquals("PRECHECKS", module.getString("moduleName"));
        assertEquals(0, module.getInt("status"));
        assertTrue(module.getJsonArray("errors").isEmpty());
        // progress.json is written next to status.json.
        assertTrue(Files.exists(statusDir.resolve("progress.json")));

        // The report is written though the jobs table has no job 101.
        TestRun.resetDatabases();
        // NCDB is described before its status is written.
        TestRun.settings(dir, "NCDB").describeDatabase(Settings.getInstance().getLogger(), false);
        status.setJobNo("NCDB", 101);
        status.writeJsonStatus("NCDB", "GRP", 0, null, "", "", "", false, "");
        status.writeHtmlStatus(Settings.getInstance().getLogger());
        // status.log must list GRP under its stage-name label.
        assertTrue(Files.readString(statusDir.resolve("status.log")).contains("[Stage Name]    GRP"));
    }

    @Test
    void stageSummaryListsEachStartedStageAndTheOneInProgress() throws Exception {
        TestRun.settings(dir, "ORCL");
        // generateStageSummary gets only the number 7, so the job goes into the shared
        // AutoUpgMain.jobsTable first.
        Job job = new Job(7, "ORCL").setStage(Stage.SETUP);
        job.setStartTime(LocalDateTime.now());
        AutoUpgMain.jobsTable.put(7, job);
        // Marks are initialized before they are set; SETUP gets an end mark, and PRECHECKS gets
        // only a start mark.
        job.initializeMarks();
        job.setEndMark(Stage.SETUP);
        job.setStartMark(Stage.PRECHECKS);

        String[] lines = Utilities.generateStageSummary(7).split(System.lineSeparator());
        // One line per started stage, split on the platform line separator.
        assertEquals(2, lines.length);
        // Times under a minute show as <1 min, and the stage with no end mark also gets (IN
        // PROGRESS).
        assertTrue(lines[0].matches("\\s+SETUP\\s+<1 min\\s*"), lines[0]);
        assertTrue(lines[1].matches("\\s+PRECHECKS\\s+<1 min \\(IN PROGRESS\\)"), lines[1]);
    }
}

/*
 * End-to-end tests of the analyze mode, argument checking, resuming and stopping. Each test
 * launches the program through TestRun against fresh database copies, then checks the exit code,
 * the job rows it prints and the files under a temporary log directory. Job ids start at 100 in
 * these runs, so a job's files are found under logs/<SID>/<id>/. The expected exit codes are 0 for
 * success, 1 for a failed job or a bad config, and 2 for an unknown argument value.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.TestRun;
import oracle.upgrade.TestRun.Result;

/**
 * The modes run from the start against the stand-in, as a user runs them.
 */
class AutoUpgMainTest {

    /**
     * A new directory is made for each test, so status files and job state from one test never
     * carry over into another.
     */
    @TempDir
    Path logs;

    @BeforeEach
    void databases() throws Exception {
        // Runs before every test, because a test may have edited the database files.
        TestRun.resetDatabases();
    }

    /**
     * "container/checkname" to severity and fixup_available, of a checklist.
     */
    private static Map<String, String> checks(Path checklist) throws Exception {
        // Example entries: "NCDB" maps to "container", and "NCDB/MIN_VALUE_PROCESSES" maps to
        // "ERROR YES". The container markers let a test compare a whole map and still see
        // containers that have no checks.
        Map<String, String> checks = new HashMap<>();
        JsonObject json = Json.createReader(new StringReader(Files.readString(checklist))).readObject();
        for (JsonValue container : json.getJsonArray("containers")) {
            checks.put(container.asJsonObject().getString("containername"), "container");
            for (JsonValue check : container.asJsonObject().getJsonArray("checks")) {
                JsonObject c = check.asJsonObject();
                checks.put(container.asJsonObject().getString("containername") + "/" + c.getString("checkname"),
                        c.getString("severity") + " " + c.getString("fixup_available"));
            }
        }
        return checks;
    }

    /**
     * For example, job("NCDB", 101, "prechecks/ncdb_checklist.json") gives
     * logs/NCDB/101/prechecks/ncdb_checklist.json.
     */
    private Path job(String sid, int jobId, String file) {
        return logs.resolve(sid).resolve(Integer.toString(jobId)).resolve(file);
    }

    @Test
    void analyzeChecksEachDatabaseAndWritesItsChecklistAndStatus() throws Exception {
        Result result = TestRun.run("-config", TestRun.config(logs, "NCDB", "CDB1").toString(), "-mode", "analyze");
        assertEquals(0, result.exitCode, result.output);
        // Jobs are numbered in the order of the config prefixes: db_cdb1, then db_ncdb.
        assertTrue(result.output.matches("(?s).*\\n100 +CDB1 +PRECHECKS +FINISHED .*"), result.output);
        // "(?s)" lets .* cross line breaks; the row must start on a new line with the job id, SID,
        // stage and status separated by spaces.
        assertTrue(result.output.matches("(?s).*\\n101 +NCDB +PRECHECKS +FINISHED .*"), result.output);

        Map<String, String> ncdb = checks(job("NCDB", 101, "prechecks/ncdb_checklist.json"));
        // The checklist must hold a check that has no fixup (NO) as well as checks that have one
        // (YES).
        assertEquals("ERROR NO", ncdb.get("NCDB/TABLESPACE_SIZE_SYSAUX"));
        assertEquals("ERROR YES", ncdb.get("NCDB/REMOVED_PARAMETER_UTL_FILE_DIR"));
        assertEquals("ERROR YES", ncdb.get("NCDB/MIN_VALUE_PROCESSES"));
        assertTrue(Files.readString(job("NCDB", 101, "prechecks/ncdb_preupgrade.log")).contains("TABLESPACE_SIZE_SYSAUX"));
        // Comparing the whole map requires exactly these three containers and no check entries for
        // any of them.
        assertEquals(Map.of("CDB$ROOT", "container", "PDB1", "container", "PDB2", "container"),
                checks(job("CDB1", 100, "prechecks/cdb1_checklist.json")));

        Path status = logs.resolve("cfgtoollogs/upgrade/auto/status");
        JsonObject json = Json.createReader(new StringReader(Files.readString(status.resolve("status.json")))).readObject();
        // One job for each of the two configured databases.
        assertEquals(2, json.getInt("totalJobs"));
        assertTrue(Files.exists(status.resolve("NCDB_prechecks.success")));
        assertTrue(Files.readString(status.resolve("status.log")).contains("TABLESPACE_SIZE_SYSAUX"));
    }

    @Test
    void aWrongArgumentOrConfigEndsWithAnErrorLine() throws Exception {
        // "fast" is not an accepted mode, so the run must end with usage text and exit 2.
        Result mode = TestRun.run("-config", TestRun.config(logs, "NCDB").toString(), "-mode", "fast");
        assertEquals(2, mode.exitCode);
        assertTrue(mode.output.startsWith("usage:"), mode.output);

        Path config = TestRun.config(logs, "NCDB");
        // Removing the target_version line leaves an entry without that key; the run must exit 1
        // and name the missing key.
        Files.writeString(config, Files.readString(config).replace("db_ncdb.target_version=19", ""));
        Result key = TestRun.run("-config", config.toString(), "-mode", "analyze");
        assertEquals(1, key.exitCode);
        assertTrue(key.output.contains("db_ncdb.target_version"), key.output);
    }

    @Test
    void aFailedQueryEndsTheJobInErrorAndTheNextRunResumesIt() throws Exception {
        Path config = TestRun.config(logs, "NCDB");
        // The edit breaks the flashback query the job runs, as the ORA-00942 expected in the job
        // log shows; ExecuteSql raises any ORA- line as a SQLException, and the job ends in ERROR.
        TestRun.editDatabase("NCDB", "where flashback_on \\?=", "where flashback_state ?=");
        Result failed = TestRun.run("-config", config.toString(), "-mode", "analyze");
        assertEquals(1, failed.exitCode);
        assertTrue(failed.output.matches("(?s).*\\n100 +NCDB +PRECHECKS +ERROR +UPG-1300.*"), failed.output);
        // The job log is named autoupgrade_ followed by today's date as yyyyMMdd.
        String log = Files.readString(job("NCDB", 100, "autoupgrade_" + java.time.LocalDate.now().toString()
                .replace("-", "") + ".log"));
        assertTrue(log.contains("ORA-00942"), log);

        // Fresh databases undo the edit, while the same logs directory keeps job 100's state, so
        // the second run must finish job 100 rather than start a new job.
        TestRun.resetDatabases();
        Result resumed = TestRun.run("-config", config.toString(), "-mode", "analyze");
        assertEquals(0, resumed.exitCode, resumed.output);
        assertTrue(resumed.output.matches("(?s).*\\n100 +NCDB +PRECHECKS +FINISHED.*"), resumed.output);
    }

    @Test
    void aStoppedRunEndsItsJobsAborted() throws Exception {
        // start returns at once, which lets the test stop the run partway through.
        Process run = TestRun.start("-config", TestRun.config(logs, "CDB1").toString(), "-mode", "analyze");
        Path log = job("CDB1", 100, "autoupgrade_" + java.time.LocalDate.now().toString().replace("-", "") + ".log");
        // Polls up to 300 times at 100 ms, about 30 seconds, until the job log contains dbLogInfo,
        // so the stop comes after the job has started. If that text never appears, the loop just
        // ends.
        for (int i = 0; i < 300 && !(Files.exists(log) && Files.readString(log).contains("dbLogInfo")); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        run.destroy();
        // Returns false if the process is still running after two minutes, which fails the test.
        assertTrue(run.waitFor(2, TimeUnit.MINUTES));
        String status = Files.readString(logs.resolve("cfgtoollogs/upgrade/auto/status/status.json"));
        assertTrue(status.contains("\"errorMsg\": \"ABORTED\""), status);
        // No checklist means the stop came before the prechecks wrote their results.
        assertFalse(Files.exists(job("CDB1", 100, "prechecks/cdb1_checklist.json")));
    }
}

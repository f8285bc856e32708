/*
 * Runs the tool's fixups and postfixups modes as separate command-line runs that share the test's
 * log directory, then checks the console output, the database file, checklist files and the stored
 * job context. In the first test, a fixups run is followed by an analyze run and then a second
 * fixups run after the database file is edited, so the job numbers climb 100, 101, 102 and the
 * folders read depend on that order. Databases are reset before each test so edits made here stay
 * within one test.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.TestRun;
import oracle.upgrade.TestRun.Result;

/**
 * The fixups and postfixups modes run from the start against the stand-in.
 */
class FixupsModesTest {

    /**
     * Each test gets a fresh directory and passes it to TestRun.config, and the assertions expect
     * the first job of each test to be 100.
     */
    @TempDir
    Path logs;

    @BeforeEach
    void databases() throws Exception {
        TestRun.resetDatabases();
    }

    /**
     * Reads the context a run stored under <logs>/<sid>/temp/job_context as a Java-serialized map;
     * the cast is unchecked because readObject returns Object.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> savedContext(String sid) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
                logs.resolve(sid).resolve("temp/job_context").toFile()))) {
            return (Map<String, String>) in.readObject();
        }
    }

    @Test
    void fixupsRepairTheDatabaseAndARefusedOneEndsTheJobInError() throws Exception {
        Path config = TestRun.config(logs, "NCDB");
        Result fixups = TestRun.run("-config", config.toString(), "-mode", "fixups");
        assertEquals(0, fixups.exitCode, fixups.output);
        // (?s) lets .* span lines, and the \\n ties the job row to a line start: job 100, NCDB,
        // stage PREFIXUPS and FINISHED, separated by runs of spaces.
        assertTrue(fixups.output.matches("(?s).*\\n100 +NCDB +PREFIXUPS +FINISHED.*"), fixups.output);
        String db = TestRun.databaseFile("NCDB");
        // Parameters are pipe-separated rows in the database file; the processes row must now end
        // in 300, and the next line checks that no utl_file_dir row is left.
        assertTrue(db.matches("(?s).*\\nprocesses *\\|[^\\n]*\\| *300\\n.*"), db);
        assertFalse(db.contains("\nutl_file_dir"), db);
        // A successful fixups run leaves successful_fixups in the context; the end of the test
        // checks that a refused run removes it.
        assertTrue(savedContext("NCDB").containsKey("successful_fixups"));

        // The analyze run is job 101, and its checklist must drop the two checks the fixups
        // handled while still listing TABLESPACE_SIZE_SYSAUX.
        Result analyze = TestRun.run("-config", config.toString(), "-mode", "analyze");
        assertEquals(0, analyze.exitCode, analyze.output);
        String checklist = Files.readString(logs.resolve("NCDB/101/prechecks/ncdb_checklist.json"));
        assertTrue(checklist.contains("TABLESPACE_SIZE_SYSAUX"));
        assertFalse(checklist.contains("MIN_VALUE_PROCESSES"));
        assertFalse(checklist.contains("REMOVED_PARAMETER_UTL_FILE_DIR"));

        // processes drops again, and with no spfile in use the database refuses the fixup.
        TestRun.editDatabase("NCDB", "^(processes *\\|.*\\| *)300$", "$1150");
        // Group 1 keeps the name and separators, so only the path after them is dropped and the
        // row stays with an empty value.
        TestRun.editDatabase("NCDB", "^(spfile *\\|.*\\| *)/\\S+$", "$1");
        Result refused = TestRun.run("-config", config.toString(), "-mode", "fixups");
        // Exit code 1 and UPG-1301 on job 102 show that a refused fixup fails the job instead of
        // being passed over.
        assertEquals(1, refused.exitCode, refused.output);
        assertTrue(refused.output.matches("(?s).*\\n102 +NCDB +PREFIXUPS +ERROR +UPG-1301.*"), refused.output);
        // The log name carries today's date with the dashes of the ISO form removed, so year,
        // month and day run together as digits.
        String log = Files.readString(logs.resolve("NCDB/102/autoupgrade_" + LocalDate.now().toString().replace("-", "")
                + ".log"));
        // The database's refusal must reach the job log as ORA-32001.
        assertTrue(log.contains("ORA-32001"), log);
        // The earlier success no longer lets a deploy skip its checks.
        assertFalse(savedContext("NCDB").containsKey("successful_fixups"));
    }

    @Test
    void postfixupsCheckADatabaseAtTheTargetVersion() throws Exception {
        // Postfixups on DB19 gets job 100 in this test's own directory and needs no earlier fixups
        // run.
        Result result = TestRun.run("-config", TestRun.config(logs, "DB19").toString(), "-mode", "postfixups");
        assertEquals(0, result.exitCode, result.output);
        assertTrue(result.output.matches("(?s).*\\n100 +DB19 +POSTFIXUPS +FINISHED.*"), result.output);
        // Postchecks write a checklist and a postupgrade log under the job folder, and a
        // <SID>_postfixups.success marker goes into the shared status folder.
        assertTrue(Files.exists(logs.resolve("DB19/100/postchecks/db19_checklist.json")));
        assertTrue(Files.readString(logs.resolve("DB19/100/postchecks/db19_postupgrade.log")).contains("POSTCHECKS"));
        assertTrue(Files.exists(logs.resolve("cfgtoollogs/upgrade/auto/status/DB19_postfixups.success")));
    }
}

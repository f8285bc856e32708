/*
 * Runs a deploy of DB19 with work option sameverpdb into CDB19 twice against the same logs
 * directory. In the first run CDB19 is mounted, and the job must stop at NONCDBTOPDB with
 * UPG-1800. In the second run CDB19 is open, and the job must finish. At the end, CDB19 must hold
 * PDB19 open read write, DB19 must be closed, and the job's noncdbtopdb directory must hold
 * DB19.xml.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.TestRun;
import oracle.upgrade.TestRun.Result;

/**
 * A work option that makes a PDB, run as a user runs it.
 */
class ExecuteNonCDBToPDBTest {

    @TempDir
    Path logs;

    @Test
    void sameverpdbWaitsForAnOpenTargetCdbThenPlugsTheDatabaseIn() throws Exception {
        TestRun.resetDatabases();
        Path config = TestRun.config(logs, "DB19");
        // Appended after the entry that config wrote, so these keys join the db_db19 entry.
        Files.writeString(config, "db_db19.work_option=sameverpdb\ndb_db19.target_cdb=CDB19\n"
                + "db_db19.pdb_option_map=DB19:PDB19:COPY\n", StandardOpenOption.APPEND);
        // "^status .*" replaces the whole status line in CDB19's file.
        TestRun.editDatabase("CDB19", "^status .*", "status = MOUNTED");
        Result closed = TestRun.run("-config", config.toString(), "-mode", "deploy");
        assertEquals(1, closed.exitCode);
        assertTrue(closed.output.matches("(?s).*\\n100 +DB19 +NONCDBTOPDB +ERROR +UPG-1800.*"), closed.output);

        TestRun.editDatabase("CDB19", "^status .*", "status = OPEN");
        // The logs directory is the same one, so this run carries on with job 100 after the
        // earlier error.
        Result done = TestRun.run("-config", config.toString(), "-mode", "deploy");
        assertEquals(0, done.exitCode, done.output);
        // The converted PDB is open, unrestricted, and stays so across restarts; the non-CDB is down.
        assertTrue(TestRun.databaseFile("CDB19").matches("(?s).*\\n\\d+ \\| 2741190853 \\| \\w+ \\| PDB19 +\\| READ WRITE \\| NO +"
                + "\\| READ WRITE .*"), TestRun.databaseFile("CDB19"));
        // The source non-CDB must end with its status line reading CLOSED.
        assertTrue(TestRun.databaseFile("DB19").matches("(?s).*\\nstatus += CLOSED\\n.*"));
        assertTrue(Files.exists(logs.resolve("DB19/100/noncdbtopdb/DB19.xml")));
    }
}

/*
 * Runs a full deploy of NCDB twice against the same logs directory. In the first run archive
 * logging is off, so the guaranteed restore point stage (GRP) must refuse with UPG-1200. The
 * second run follows the same steps with logging on and must finish at SYSUPDATES. The database
 * file must then show a VALID 19 catalog, the spfile named by the init file, an open status and
 * the restore point AUTOUPGRADE_100_NCDB. status.json must list the stages in deploy order.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.TestRun;
import oracle.upgrade.TestRun.Result;

/**
 * The deploy mode runs every stage from the start against the stand-in.
 */
class DeployModeTest {

    @TempDir
    Path logs;

    @BeforeEach
    void databases() throws Exception {
        TestRun.resetDatabases();
    }

    @Test
    void aRefusedRestorePointStopsTheDeployWhichResumesThereAndUpgradesTheDatabase() throws Exception {
        Path config = TestRun.config(logs, "NCDB");
        // The init file names the spfile with spaces around the "=".
        Path spfile = logs.resolve("base/dbs/spfileNCDB.ora");
        Files.createDirectories(spfile.getParent());
        Files.writeString(spfile.resolveSibling("initNCDB.ora"), "spfile = " + spfile + " \n");
        // Points the target Oracle base at logs/base, whose dbs directory holds the init file
        // written above.
        Files.writeString(config, "db_ncdb.target_oracle_base_config=" + logs.resolve("base") + "\n",
                StandardOpenOption.APPEND);
        // $1 keeps the spaces that align the column, so the edited line keeps the layout of the
        // file.
        TestRun.editDatabase("NCDB", "^log_mode( *)= ARCHIVELOG$", "log_mode$1= NOARCHIVELOG");
        Result refused = TestRun.run("-config", config.toString(), "-mode", "deploy");
        assertEquals(1, refused.exitCode, refused.output);
        assertTrue(refused.output.matches("(?s).*\\n100 +NCDB +GRP +ERROR +UPG-1200.*"), refused.output);

        // Turns archive logging back on; the second run goes on with job 100 in the same logs
        // directory.
        TestRun.editDatabase("NCDB", "^log_mode( *)= NOARCHIVELOG$", "log_mode$1= ARCHIVELOG");
        Result deploy = TestRun.run("-config", config.toString(), "-mode", "deploy");
        assertEquals(0, deploy.exitCode, deploy.output);
        assertTrue(deploy.output.matches("(?s).*\\n100 +NCDB +SYSUPDATES +FINISHED.*"), deploy.output);

        String db = TestRun.databaseFile("NCDB");
        // The catalog row must read VALID at version 19.0.0.0.0 after the upgrade.
        assertTrue(db.matches("(?s).*\\nNCDB \\| CATALOG +\\| VALID +\\| 19\\.0\\.0\\.0\\.0 .*"), db);
        assertTrue(db.matches("(?s).*\\nspfile += " + Pattern.quote(spfile.toString()) + "\\n.*\\nstatus += OPEN\\n.*"),
                db);
        // The restore point is named after the job id and SID.
        assertTrue(db.contains("\nAUTOUPGRADE_100_NCDB |"), db);
        assertTrue(db.matches("(?s).*\\nCONCURRENT \\| MANUAL\\n.*"), db);

        Path status = logs.resolve("cfgtoollogs/upgrade/auto/status");
        String json = Files.readString(status.resolve("status.json"));
        // Each stage name must first appear after the previous one. Starting at -1 lets GRP sit
        // anywhere, and a stage missing from the file gives -1, which fails.
        int at = -1;
        for (String stage : new String[] {"GRP", "PREUPGRADE", "PRECHECKS", "PREFIXUPS", "DRAIN", "DBUPGRADE",
                "POSTCHECKS", "POSTFIXUPS", "POSTUPGRADE", "SYSUPDATES"}) {
            int next = json.indexOf("\"" + stage + "\"");
            assertTrue(next > at, stage + " " + json);
            at = next;
        }
        assertTrue(Files.readString(status.resolve("status.html")).contains("AUTOUPGRADE_100_NCDB"));
        // The defer logging list is kept under logs/NCDB/temp and must name
        // log_archive_dest_state_2.
        assertTrue(Files.readString(logs.resolve("NCDB/temp/defer_logging_list_NCDB")).contains("log_archive_dest_state_2"));
    }
}

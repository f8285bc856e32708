/*
 * Starts an upgrade as a background process, waits until the upgrade step has begun writing files,
 * then stops the process and checks that the run is recorded as aborted. A second run in the same
 * log directory must resume rather than start over. It must finish the upgrade, leave the catalog
 * valid at the target version and the database open, and log a catupgrd.sql call with -R. Both
 * runs share status.json and the job 100 folder, so their order matters.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.TestRun;
import oracle.upgrade.TestRun.Result;

/**
 * The upgrade mode against the stand-in: stopped during the upgrade, then run again.
 */
class UpgradeModeTest {

    @TempDir
    Path logs;

    @Test
    void anUpgradeStoppedByCtrlCResumesAndFinishes() throws Exception {
        // With no @BeforeEach in this class, the reset happens at the start of the test.
        TestRun.resetDatabases();
        Path config = TestRun.config(logs, "NCDB");
        // The rerun also reports job 100, so both runs write into this same dbupgrade folder.
        Path upgDir = logs.resolve("NCDB/100/dbupgrade");
        Path status = logs.resolve("cfgtoollogs/upgrade/auto/status/status.json");
        Process first = TestRun.start("-config", config.toString(), "-mode", "upgrade");
        // Polls every 200 ms up to 300 times, about 60 seconds; if no catupgrd file shows up by
        // then, the loop just ends and the process is stopped anyway.
        for (int i = 0; i < 300 && !catctlRuns(upgDir); i++) {
            Thread.sleep(200);
        }
        // Process.destroy asks for normal termination (SIGTERM on Unix), and the tool must record
        // that as ABORTED in status.json.
        first.destroy();
        assertTrue(first.waitFor(30, TimeUnit.SECONDS));
        assertTrue(Files.readString(status).contains("ABORTED"));
        // Stopping the run must not leave catctl_abort.txt in the upgrade folder.
        assertFalse(Files.exists(upgDir.resolve("catctl_abort.txt")));

        Result rerun = TestRun.run("-config", config.toString(), "-mode", "upgrade");
        assertEquals(0, rerun.exitCode, rerun.output);
        assertTrue(rerun.output.matches("(?s).*\\n100 +NCDB +SYSUPDATES +FINISHED.*"), rerun.output);
        String db = TestRun.databaseFile("NCDB");
        // The registry row for NCDB must show CATALOG as VALID at 19.0.0.0.0.
        assertTrue(db.matches("(?s).*\\nNCDB \\| CATALOG \\| VALID +\\| 19\\.0\\.0\\.0\\.0 .*"), db);
        assertTrue(db.matches("(?s).*\\nstatus += OPEN\\n.*\\nNCDB \\| 32 .*"), db);
        assertTrue(Files.exists(upgDir.resolve("upg_summary.log")));
        // After the rerun, status.json must name the DBUPGRADE stage.
        assertTrue(Files.readString(status).contains("\"DBUPGRADE\""));
        try (Stream<Path> files = Files.list(upgDir)) {
            // At least one catupgrd log whose name ends in ncdb0.log must be in the upgrade
            // folder.
            assertTrue(files.anyMatch(f -> f.getFileName().toString().matches("catupgrd.*ncdb0\\.log")));
        }
        // The second run resumed the upgrade.
        try (Stream<Path> files = Files.list(upgDir.getParent())) {
            assertTrue(files.filter(f -> f.getFileName().toString().matches("autoupgrade_\\d+\\.log"))
                    .anyMatch(f -> read(f).contains(" -R catupgrd.sql")));
        }
    }

    /**
     * Wraps Files.readString for use in a stream lambda, which cannot throw the checked
     * IOException.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * False until the dbupgrade folder exists, then true once any entry starts with catupgrd;
     * try-with-resources closes the directory stream on each poll.
     */
    private static boolean catctlRuns(Path upgDir) throws Exception {
        if (!Files.isDirectory(upgDir)) {
            return false;
        }
        try (Stream<Path> files = Files.list(upgDir)) {
            return files.anyMatch(f -> f.getFileName().toString().startsWith("catupgrd"));
        }
    }
}

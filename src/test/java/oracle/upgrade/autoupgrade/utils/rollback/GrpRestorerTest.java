/*
 * Deploys NCDB, restores job 100 to its restore point, then asks for the same restore again. The
 * first restore must bring the database back open at 12.2.0.1.0, with its registry section as it
 * was before the deploy, and leave a success marker. The second must exit with 1, report that no
 * restore point exists and leave a failure marker.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.TestRun;
import oracle.upgrade.TestRun.Result;

/**
 * A deploy taken back to its restore point, as a user runs it against the stand-in.
 */
class GrpRestorerTest {

    @TempDir
    Path logs;

    /**
     * Keeps only the [table registry$] section, from its header through the first blank line; if
     * the header is missing, the pattern does not match and the whole text comes back unchanged.
     */
    private static String registry(String database) {
        return database.replaceFirst("(?s).*(\\[table registry\\$\\].*?\n\n).*", "$1");
    }

    @Test
    void restoreTakesADeployBackOnceAndThenHasNoRestorePoint() throws Exception {
        TestRun.resetDatabases();
        String before = TestRun.databaseFile("NCDB");
        Path config = TestRun.config(logs, "NCDB");
        // Before the deploy, the source home in the config becomes the absolute stubs/source_home
        // path.
        Files.writeString(config, Files.readString(config).replace("source_home=" + TestRun.HOME,
                "source_home=" + Paths.get("stubs", "source_home").toAbsolutePath()));
        // The deploy's exit code is not checked, only the restore point it leaves.
        TestRun.run("-config", config.toString(), "-mode", "deploy");
        String deployed = TestRun.databaseFile("NCDB");
        // The restore_points header must be followed by one line and then a line starting with a
        // word character, so at least one row is present.
        assertTrue(deployed.matches("(?s).*\\[table restore_points\\]\n[^\n]*\n\\w.*"), deployed);

        // -jobs 100 names the deploy's job, and the restore reports under that number at stage
        // SETUP.
        Result restore = TestRun.run("-config", config.toString(), "-restore", "-jobs", "100");
        assertEquals(0, restore.exitCode, restore.output);
        assertTrue(restore.output.matches("(?s).*100 +NCDB +SETUP +FINISHED.*"), restore.output);
        String after = TestRun.databaseFile("NCDB");
        assertTrue(after.matches("(?s).*\nstatus += OPEN\n.*\nversion += 12\\.2\\.0\\.1\\.0\n.*"), after);
        assertEquals(registry(before), registry(after));
        Path status = logs.resolve("cfgtoollogs/upgrade/auto/status");
        assertTrue(Files.exists(status.resolve("NCDB_restore.success")));

        Result again = TestRun.run("-config", config.toString(), "-restore", "-jobs", "100");
        // A second restore of the same job finds no restore point, since the first one consumed
        // it.
        assertEquals(1, again.exitCode);
        assertTrue(again.output.contains("Job 100 of database NCDB has no restore point"), again.output);
        assertTrue(Files.exists(status.resolve("NCDB_restore.failure")));
    }
}

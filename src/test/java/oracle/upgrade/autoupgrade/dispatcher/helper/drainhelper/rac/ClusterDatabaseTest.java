/*
 * Deploys the cluster database RACDB, configured by its instance RACDB1 with a source home
 * different from HOME, then restores it, checking each step through HOME's srvctl. The first
 * deploy runs without the ASM spfile line, so it must fail at POSTUPGRADE with ERROR3105. After
 * the line is put back and the database is started by hand, a second deploy must resume and finish
 * at SYSUPDATES. A restore of job 100 must then leave the database registered on the source home,
 * running, and at version 18.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.TestRun;
import oracle.upgrade.TestRun.Result;

/**
 * A cluster database deployed and restored as a user runs it against the stand-in.
 */
class ClusterDatabaseTest {

    @TempDir
    Path logs;

    /**
     * Runs "srvctl <verb> database -db RACDB" from HOME's bin, fails the test on a nonzero exit,
     * and returns the combined output.
     */
    private static String srvctl(String verb) throws Exception {
        Process process = new ProcessBuilder(TestRun.HOME + "/bin/srvctl", verb, "database", "-db", "RACDB")
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    @Test
    void theClusterDatabaseMovesToTheTargetHomeAndBack() throws Exception {
        TestRun.resetDatabases();
        // A separate source home lets the srvctl config output show which home the database is
        // registered on at each step.
        String source = Paths.get("stubs", "source_home").toAbsolutePath().toString();
        Path config = TestRun.config(logs, "RACDB1");
        // Only the source_home line is rewritten; target_home stays HOME.
        Files.writeString(config, Files.readString(config).replace("source_home=" + TestRun.HOME, "source_home=" + source));
        // The clusterware finds no spfile: its start in the target home is refused.
        String alias = TestRun.databaseFile("RACDB1").replaceFirst("(?s).*\n(\\+DATA/RACDB/spfileRACDB\\.ora [^\n]*\n).*", "$1");
        // \Q and \E quote the removed line, whose "+" and "." would otherwise act as regex
        // operators.
        TestRun.editDatabase("RACDB1", "\\Q" + alias + "\\E", "");
        Result refused = TestRun.run("-config", config.toString(), "-mode", "deploy");
        assertEquals(1, refused.exitCode, refused.output);
        assertTrue(refused.output.matches("(?s).*\\n100 +RACDB1 +POSTUPGRADE +ERROR +ERROR3105.*"), refused.output);
        // The job log is named autoupgrade_ followed by today's date as yyyyMMdd.
        Path log = logs.resolve("RACDB1/100/autoupgrade_" + LocalDate.now().toString().replace("-", "") + ".log");
        assertTrue(Files.readString(log).contains("ERROR3105: The cluster database could not be started from the target home."));

        // The spfile back and the database started by hand, the job resumes: the repeated upgrade
        // and enable are refused as done already.
        TestRun.editDatabase("RACDB1", "^(\\[table asm_files\\]\n.*\n)", "$1" + alias);
        // Starts the database by hand before the resumed deploy.
        srvctl("start");
        Result deploy = TestRun.run("-config", config.toString(), "-mode", "deploy");
        assertEquals(0, deploy.exitCode, deploy.output);
        assertTrue(deploy.output.matches("(?s).*\\n100 +RACDB1 +SYSUPDATES +FINISHED.*"), deploy.output);
        assertTrue(Files.readString(log).contains("has already been upgraded"));
        // The registration must now name HOME as its home and be enabled.
        assertTrue(srvctl("config").matches("(?s).*Oracle home: " + TestRun.HOME + "\n.*Database is enabled.*"));
        assertTrue(srvctl("status").contains("Instance RACDB1 is running"));

        // Restores job 100 in the same logs directory, which holds that job's state from the
        // deploys.
        Result restore = TestRun.run("-config", config.toString(), "-restore", "-jobs", "100");
        assertEquals(0, restore.exitCode, restore.output);
        assertTrue(srvctl("config").contains("Oracle home: " + source + "\n"));
        assertTrue(srvctl("status").contains("Instance RACDB1 is running"));
        String db = TestRun.databaseFile("RACDB1");
        // Both the database version and crs_version must be back at 18.
        assertTrue(db.matches("(?s).*\nversion += 18\\.0\\.0\\.0\\.0\n.*\ncrs_version += 18\n.*"), db);
    }
}

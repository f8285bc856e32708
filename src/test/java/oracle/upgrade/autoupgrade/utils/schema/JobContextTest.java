/*
 * Stores a job context with ContextStorage and reads it back into a new job, as a later run of the
 * same SID would. config rebuilds the settings over the same temp directory on each call and
 * creates the TEMP_DIR the stored context is written to. The second test stores a
 * successful_fixups timestamp and checks that useFastDeploy accepts one two days old and marks the
 * job, but refuses one four days old.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.TestRun;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The job context a run stores and the next run reads, and the fast-deploy rule that rests on it.
 */
class JobContextTest {

    @TempDir
    Path dir;

    /**
     * Each call rebuilds the ORCL settings over the same dir, so a later config sees what an
     * earlier one stored.
     */
    private UpgradeConfig config() throws Exception {
        UpgradeConfig uc = TestRun.settings(dir, "ORCL");
        // The temp directory must exist before storeContext writes into it.
        Files.createDirectories(Paths.get(uc.path(Directories.TEMP_DIR.name())));
        return uc;
    }

    /**
     * Stores a job numbered 1 that holds one context pair; the returned job is not needed by the
     * callers here.
     */
    private Job storedJob(UpgradeConfig uc, String key, String value) {
        Job job = new Job(1, "ORCL");
        job.addJobContext(key, value);
        new ContextStorage(job, uc, Settings.getInstance().getLogger()).storeContext();
        return job;
    }

    @Test
    void contextReachesTheNextRun() throws Exception {
        UpgradeConfig uc = config();
        storedJob(uc, ContextValues.checklist.name(), "/x/checklist.json");
        Job next = new Job(2, "ORCL");
        // A null job is passed because only addPreviousContextToJob is called, and it gets the job
        // to fill as its argument.
        new ContextStorage(null, config(), Settings.getInstance().getLogger()).addPreviousContextToJob(next);
        assertEquals("/x/checklist.json", next.getJobContext(ContextValues.checklist).get());
    }

    /**
     * The day limit lies between 2 and 4: a timestamp 2 days old passes and one 4 days old fails.
     */
    @Test
    void fastDeployHoldsOnlyWithinTheDayLimitOfSuccessfulFixups() throws Exception {
        DateTimeFormatter format = DateTimeFormatter.ofPattern(Constants.fullDateFormat);
        UpgradeConfig recent = config();
        storedJob(recent, ContextValues.successful_fixups.name(), LocalDateTime.now().minusDays(2).format(format));
        Job deploy = new Job(4, "ORCL");
        assertTrue(Utilities.useFastDeploy(recent, deploy, Settings.getInstance().getLogger()));
        // Passing also sets fast_deploy to Constants.YES on the deploy job.
        assertEquals(Constants.YES, deploy.getJobContext(ContextValues.fast_deploy).get());

        UpgradeConfig old = config();
        // This is stored into the same directory, so it must replace the two-day value for the
        // refusal below to hold.
        storedJob(old, ContextValues.successful_fixups.name(), LocalDateTime.now().minusDays(4).format(format));
        assertFalse(Utilities.useFastDeploy(old, new Job(5, "ORCL"), Settings.getInstance().getLogger()));
    }
}

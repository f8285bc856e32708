package oracle.upgrade.autoupgrade.jobManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Saves the state of the run in the job manager directory, so a later run picks it up: the jobs
 * table and the settings with the facts found in each database.
 */
public final class JobManagerUtils {

    private JobManagerUtils() {
    }

    private static Path file(Parameters name) {
        return Settings.getInstance().getJobManagerDir().resolve(name.val());
    }

    /**
     * A failed save is only warned about; the next change saves again.
     */
    private static void save(Object obj, Parameters name) {
        UpgLogger logger = Settings.getInstance().getLogger();
        try {
            ObjectSerializer.serialize(obj, file(name).toString(), logger);
        } catch (IOException | ConcurrentModificationException e) {
            logger.warn(Language.getInstance().entxt("ERROR_WRITING_FILE", file(name), e.getMessage()), e);
        }
    }

    private static Object load(Parameters name) {
        UpgLogger logger = Settings.getInstance().getLogger();
        if (!Files.exists(file(name))) {
            return null;
        }
        try {
            return ObjectSerializer.deserialize(file(name).toString(), logger);
        } catch (IOException e) {
            logger.warn(Language.getInstance().entxt("ERROR_READING_FILE", file(name), e.getMessage()), e);
            return null;
        }
    }

    public static void saveSettings() {
        save(Settings.getInstance(), Parameters.SETTINGS);
    }

    /**
     * The database entry an earlier run saved for a SID, or null.
     */
    public static UpgradeConfig savedConfig(String sid) {
        Settings saved = (Settings) load(Parameters.SETTINGS);
        return saved != null ? saved.findUpgradeConfigFromSID(sid) : null;
    }

    public static synchronized void saveJobsTable() {
        save(new HashMap<>(AutoUpgMain.jobsTable), Parameters.JOBS_TABLE);
    }

    @SuppressWarnings("unchecked")
    public static Map<Integer, Job> loadJobsTable() {
        Map<Integer, Job> jobs = (Map<Integer, Job>) load(Parameters.JOBS_TABLE);
        return jobs != null ? jobs : new HashMap<>();
    }
}

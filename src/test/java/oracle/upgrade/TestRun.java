package oracle.upgrade;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Sets up the settings of a run in a temp directory, as the start does, with one database entry.
 */
public final class TestRun {

    private TestRun() {
    }

    public static UpgradeConfig settings(Path logDir, String sid, String... keyValues) {
        Map<String, String> values = new HashMap<>(Map.of("sid", sid, "autoupg_log_dir", logDir.toString(),
                "target_version", "19"));
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        UpgradeConfig uc = new UpgradeConfig(values);
        Settings settings = Settings.getInstance();
        settings.setGlobals(Map.of("autoupg_log_dir", logDir.toString()));
        settings.setLogger(new UpgLoggerBuilder(logDir.toString()).newAppender("test.log").create());
        settings.setUpgradeConfigEntries(List.of(uc));
        return uc;
    }
}

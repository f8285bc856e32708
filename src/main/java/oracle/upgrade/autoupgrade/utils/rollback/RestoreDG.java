package oracle.upgrade.autoupgrade.utils.rollback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Puts back the Data Guard settings the drain changed on the source, as it listed them in the
 * temp directory: the archive destinations it deferred (defer_logging_list_SID) and the broker it
 * stopped (dg_broker_disable_SID). A list is removed once its settings are back, so the status
 * page no longer asks for them.
 */
public class RestoreDG implements RestoreStep {

    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public RestoreDG(int jobId, UpgradeConfig uc, UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void runStep() throws AutoUpgException {
        restore("defer_logging_list_", "ENABLE");
        restore("dg_broker_disable_", "TRUE");
    }

    /**
     * Sets each parameter of the list, one a line, to the value it had before the drain.
     */
    private void restore(String prefix, String value) throws AutoUpgException {
        Path list = Paths.get(uc.path(Directories.TEMP_DIR.name()), prefix + uc.getSID());
        if (!Files.exists(list)) {
            return;
        }
        ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
        try {
            for (String line : Files.readAllLines(list, StandardCharsets.UTF_8)) {
                if (!line.isBlank()) {
                    sql.simpleQuery(null, "ALTER SYSTEM SET " + line.trim() + " = " + value + ";");
                }
            }
            Files.delete(list);
        } catch (IOException | SQLException e) {
            throw new AutoUpgException(Constants.ERROR2002 + "#" + list + ": " + e.getMessage());
        }
    }
}

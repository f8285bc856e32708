/*
 * Runs srvctl setenv, using the srvctl that env.bin names, to set one variable on a database's
 * cluster configuration. It logs the command and its output and fails with that output.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.List;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Cluster settings of a database, set through the srvctl of the home env names.
 */
public class RACAwareness {

    private final UpgradeConfig uc;
    private final ExecutionEnv env;
    private final UpgLogger logger;

    public RACAwareness(UpgradeConfig uc, ExecutionEnv env, UpgLogger logger) {
        this.uc = uc;
        this.env = env;
        this.logger = logger;
    }

    /**
     * Sets an environment variable the clusterware gives the database's instances.
     */
    public void setEnvVarsInSRVCTL(String varName, String value) throws AutoUpgException {
        List<String> command = List.of(env.bin("srvctl"), "setenv", "database",
                Utilities.cmpVersions(uc.getSourceVersion(), "12") < 0 ? "-d" : "-db", uc.getDbName(), "-env",
                varName + "=" + value);
        logger.info(String.join(" ", command));
        ExecuteProcess.ProcessResult result = new ExecuteProcess(env, logger).doCmds(command, null, null);
        logger.info(result.getOutput());
        // A failed run throws with the trimmed output as its message, after that output has
        // already been logged.
        if (!result.wasSuccessful()) {
            throw new AutoUpgException(result.getOutput().trim());
        }
    }
}

package oracle.upgrade.autoupgrade.config;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Cluster settings of a database, set through srvctl.
 */
public class RACAwareness {

    public RACAwareness(UpgradeConfig uc, ExecutionEnv env, UpgLogger logger) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void setEnvVarsInSRVCTL(String varName, String value) throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }
}

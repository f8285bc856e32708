package oracle.upgrade.autoupgrade.dbchecks;

import java.io.IOException;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Writes the pfiles a job keeps of its database.
 */
public class PFileActions {

    public PFileActions(UpgradeConfig uc, UpgLogger logger) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void createPFiles() throws IOException {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void removeHiddenParameters() throws IOException {
        throw new UnsupportedOperationException("not joined yet");
    }
}

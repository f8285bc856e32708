package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Puts the Windows services of a database back to the source home.
 */
public class WindowsServiceRestorer {

    public WindowsServiceRestorer(UpgradeConfig uc, UpgLogger logger, int jobId) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public boolean deleteTargetService() {
        throw new UnsupportedOperationException("not joined yet");
    }

    public boolean startSourceService() {
        throw new UnsupportedOperationException("not joined yet");
    }
}

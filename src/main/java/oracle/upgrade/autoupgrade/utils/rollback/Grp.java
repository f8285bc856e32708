package oracle.upgrade.autoupgrade.utils.rollback;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The guaranteed restore point of a job.
 */
public class Grp {

    public Grp(UpgradeConfig uc, UpgLogger logger, int jobId, boolean restore) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public void restoreGRP(String conName) throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }
}

package oracle.upgrade.autoupgrade.utils.dbstate;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The CONCURRENT statistics preference, turned off on the source and set back on the target.
 */
public class ConcurrentStat implements DBStateItem {

    public ConcurrentStat(UpgradeConfig uc, UpgLogger logger) {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean fixStateOnSource() throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public boolean resetStateOnTarget() throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void setLogger(UpgLogger logger) {
        throw new UnsupportedOperationException("not joined yet");
    }
}

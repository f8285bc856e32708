/*
 * Runs the SYSUPDATES stage of an upgrade exactly as the deploy version does; the constructor only
 * delegates.
 */
package oracle.upgrade.autoupgrade.sysupdates;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The SYSUPDATES stage of an upgrade.
 */
public class UpgradeSystemUpdates extends DeploySystemUpdates {

    public UpgradeSystemUpdates(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(uc, logger, jobId);
    }
}

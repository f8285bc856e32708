package oracle.upgrade.autoupgrade.utils.rollback.actions;

import java.util.ArrayList;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Undoes what the job context records of the upgrade the restore takes back: the upgrade time
 * and the result of each container's upgrade (keyed in the job's dbupgrade directory), so that
 * nothing reads a container as upgraded any more.
 */
public class RevertAfterAction extends BackBone implements RestoreStep {

    private final UpgradeConfig uc;

    public RevertAfterAction(int jobId, UpgradeConfig uc, UpgLogger logger) {
        setJobId(jobId);
        this.uc = uc;
    }

    @Override
    public void runStep() {
        String upgradeDir = uc.path(Directories.DBUPGRADE_DIR.name());
        for (String key : new ArrayList<>(getFullContext().keySet())) {
            if (key.startsWith(upgradeDir) || key.equals(ContextValues.dbupgrade_summary_data.name())) {
                removeJobContext(key);
            }
        }
    }
}

package oracle.upgrade.autoupgrade.utils.rollback.actions;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Undoes what the job did to the source before the upgrade: the guaranteed restore point it
 * created, now that the database is back at it, is dropped and no longer recorded in the job.
 */
public class RevertBeforeAction extends BackBone implements RestoreStep {

    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public RevertBeforeAction(int jobId, UpgradeConfig uc, UpgLogger logger) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void runStep() throws AutoUpgException {
        String grpName = getJob().getGrpName(uc);
        if (grpName == null) {
            return;
        }
        // The container the job recorded the restore point for, as Job.getGrpName looks it up.
        String conName = uc.getWorkOption() == WorkOption.normal && uc.isCdb() ? Constants.CDBROOT : null;
        try {
            ExecuteSql.execFromSource(logger, uc).quickSQL(conName,
                    "DROP RESTORE POINT \"" + grpName.replace("\"", "") + "\";");
        } catch (SQLException e) {
            throw new AutoUpgException(Constants.ERROR2002 + "#" + e.getMessage());
        }
        rmGrpName(conName != null ? conName : uc.getSID().toUpperCase());
    }
}

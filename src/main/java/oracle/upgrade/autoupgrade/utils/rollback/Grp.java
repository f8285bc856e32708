package oracle.upgrade.autoupgrade.utils.rollback;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The guaranteed restore point of a job, by the name the job recorded for it.
 */
public class Grp {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;

    /**
     * @param restore true when the restore point is used to restore the database
     */
    public Grp(UpgradeConfig uc, UpgLogger logger, int jobId, boolean restore) {
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
    }

    /**
     * Flashes the mounted source database back to the job's restore point; it opens with
     * resetlogs afterwards.
     *
     * @param conName CDB$ROOT for a CDB, null for a non-CDB
     */
    public void restoreGRP(String conName) throws AutoUpgException {
        String name = AutoUpgMain.jobsTable.get(jobId).getGrpName(uc);
        String sql = "FLASHBACK DATABASE TO RESTORE POINT \"" + String.valueOf(name).replace("\"", "") + "\";";
        try {
            ExecuteSql.execFromSource(logger, uc).quickSQL(conName, sql);
        } catch (SQLException e) {
            throw new AutoUpgException(Constants.ERROR2002 + "#" + e.getMessage());
        }
    }
}

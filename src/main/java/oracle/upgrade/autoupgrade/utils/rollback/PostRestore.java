package oracle.upgrade.autoupgrade.utils.rollback;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * After the restore, a source database the restore opened with the before-upgrade pfile runs on
 * an spfile again, made from the parameters it runs with (the Data Guard settings put back
 * included), with its PDBs open, as the post-upgrade stage leaves the target on an spfile.
 */
public class PostRestore implements RestoreStep {

    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public PostRestore(int jobId, UpgradeConfig uc, UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void runStep() throws AutoUpgException {
        Database source = Database.useSource(logger, uc, Stage.GRPRESTORE.name());
        ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
        // An spfile in use, or a source the restore left closed, is left as it is.
        if (!source.isDBOpened(false)
                || sql.simpleQueryNoError("SELECT value FROM sys.v$parameter WHERE name = 'spfile';") != null) {
            return;
        }
        try {
            sql.simpleQuery("CREATE SPFILE FROM MEMORY;");
        } catch (SQLException e) {
            throw new AutoUpgException(Constants.ERROR2002 + "#" + e.getMessage());
        }
        if (source.dbOpenNormal(null) != 0 || source.openAllPDBsInUC(DBStatus.OPEN, DBLoginStatus.ALLOWED) != 0) {
            throw new AutoUpgException(Constants.ERROR2002 + "#" + uc.getSID());
        }
    }
}

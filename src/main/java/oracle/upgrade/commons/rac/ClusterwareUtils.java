package oracle.upgrade.commons.rac;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * What the clusterware knows of a database.
 */
public final class ClusterwareUtils {

    /**
     * The PDBs of a cluster CDB that are not open on every instance, asked of the source before the
     * upgrade and of the target after it.
     */
    public static List<String> getContainersNotOpenInAllNodes(UpgradeConfig uc, UpgLogger logger, Stage stage) {
        ExecutionEnv env = stage.isPost() ? ExecutionEnv.getTargetEnv(uc) : ExecutionEnv.getSourceEnv(uc);
        try {
            return new ExecuteSql(env, logger, true).quickSQL(Constants.CDBROOT, "SELECT name FROM sys.gv$pdbs "
                    + "GROUP BY name HAVING COUNT(DECODE(open_mode, 'MOUNTED', NULL, 1)) < "
                    + "(SELECT COUNT(*) FROM sys.gv$instance);");
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}

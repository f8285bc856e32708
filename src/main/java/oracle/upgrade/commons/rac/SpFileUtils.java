package oracle.upgrade.commons.rac;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Where the instances of a cluster database keep their spfile.
 */
public final class SpFileUtils {

    public static Instance getCurrentInstance(UpgradeConfig uc) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public static boolean isASM(Instance instance) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public static boolean allNodesShareFilesystemSPfile(UpgradeConfig uc) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public static void createSPfileOnce(UpgradeConfig uc, UpgLogger logger, String pfile) throws SQLException {
        throw new UnsupportedOperationException("not joined yet");
    }
}

package oracle.upgrade.commons.rac;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Where the instances of a cluster database keep their spfile.
 */
public final class SpFileUtils {

    /**
     * The instance on the node the upgrade runs on.
     */
    public static Instance getCurrentInstance(UpgradeConfig uc) {
        return uc.getRACInfo().getLocalNode(uc);
    }

    /**
     * An spfile in ASM is named from its disk group, such as "+DATA/DB/spfileDB.ora".
     */
    public static boolean isASM(Instance instance) {
        return instance.getSpfile() != null && instance.getSpfile().startsWith("+");
    }

    /**
     * True when every instance starts with one and the same spfile.
     */
    public static boolean allNodesShareFilesystemSPfile(UpgradeConfig uc) {
        return uc.getRACInfo().getInstances().stream().map(Instance::getSpfile).distinct().count() == 1
                && getCurrentInstance(uc).getSpfile() != null;
    }

    /**
     * Creates the spfile all instances share, once, from the pfile, with the source home.
     */
    public static void createSPfileOnce(UpgradeConfig uc, UpgLogger logger, String pfile) throws SQLException {
        String sql = "CREATE SPFILE='" + getCurrentInstance(uc).getSpfile() + "' FROM PFILE='" + pfile + "';";
        logger.info(sql);
        ExecuteSql.execFromSource(logger, uc).simpleQuery(sql);
    }
}

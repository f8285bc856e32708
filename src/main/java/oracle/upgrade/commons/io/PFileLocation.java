package oracle.upgrade.commons.io;

import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Where a database's pfiles are kept: in its temp directory, as prefix + SID + ".ora".
 */
public final class PFileLocation {

    private PFileLocation() {
    }

    public static String getBeforePFileLocation(UpgradeConfig uc) {
        return location(uc, PFileScope.BEFORE_UPGRADE);
    }

    public static String getDuringPFileLocation(UpgradeConfig uc) {
        return location(uc, PFileScope.DURING_UPGRADE);
    }

    public static String getAfterPFileLocation(UpgradeConfig uc) {
        return location(uc, PFileScope.AFTER_UPGRADE);
    }

    private static String location(UpgradeConfig uc, PFileScope scope) {
        return Paths.get(uc.path(Directories.TEMP_DIR.name()), scope.getFileNamePrefix() + uc.getSID() + ".ora")
                .toString();
    }
}

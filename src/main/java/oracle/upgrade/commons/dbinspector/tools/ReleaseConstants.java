package oracle.upgrade.commons.dbinspector.tools;

import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.commons.helpers.Utilities;

/**
 * Constants of the target release that the checks compare the database against.
 */
class ReleaseConstants {

    /**
     * The minimum processes value the upgrade needs.
     */
    private static final String DEFAULT_PROCESSES = "300";

    private final String targetVersion;

    ReleaseConstants(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    /**
     * The target version in the form v$instance gives, such as "19.0.0.0.0", its release number,
     * and the default processes minimum.
     */
    Map<String, String> getReleaseConstants() {
        Map<String, String> constants = new HashMap<>();
        constants.put("C_ORACLE_HIGH_VERSION_4_DOTS", Utilities.convert_version_to_n_dots(targetVersion, 4));
        constants.put("C_ORACLE_HIGH_VERSION_0_DOTS", Utilities.convert_version_to_n_dots(targetVersion, 0));
        constants.put("C_DEFAULT_PROCESSES", DEFAULT_PROCESSES);
        return constants;
    }
}

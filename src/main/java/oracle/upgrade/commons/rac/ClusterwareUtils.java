package oracle.upgrade.commons.rac;

import java.util.List;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * What the clusterware knows of a database.
 */
public final class ClusterwareUtils {

    public static List<String> getContainersNotOpenInAllNodes(UpgradeConfig uc, UpgLogger logger, Stage stage) {
        throw new UnsupportedOperationException("not joined yet");
    }
}

package oracle.upgrade.autoupgrade.noncdbtopdb;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Files and names of a non-CDB being plugged into a CDB.
 */
public class NonCDBToPDBProperties {

    /**
     * Builds the properties of one container in one stage.
     */
    public static class NonCDBBuilder {

        public NonCDBBuilder job(int jobId) {
        throw new UnsupportedOperationException("not joined yet");
        }

        public NonCDBBuilder logger(UpgLogger logger) {
        throw new UnsupportedOperationException("not joined yet");
        }

        public NonCDBBuilder uc(UpgradeConfig uc) {
        throw new UnsupportedOperationException("not joined yet");
        }

        public NonCDBBuilder stage(Stage stage) {
        throw new UnsupportedOperationException("not joined yet");
        }

        public NonCDBBuilder container(Container container) {
        throw new UnsupportedOperationException("not joined yet");
        }

        public NonCDBToPDBProperties build() {
        throw new UnsupportedOperationException("not joined yet");
        }
    }

    public String getXmlDescFullPath() {
        throw new UnsupportedOperationException("not joined yet");
    }
}

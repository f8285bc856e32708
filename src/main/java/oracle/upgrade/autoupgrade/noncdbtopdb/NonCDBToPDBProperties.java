/*
 * Works out and holds where the XML manifest of one container of a job is written. The nested
 * builder collects a job id, logger, config, stage and container through chained setters. build()
 * then derives the directory from the config's log directory, the job id and the lower-cased stage
 * name, creates that directory, and wraps the resulting file path in an immutable instance. The
 * config, stage, container and logger must all be set before build(), which dereferences each of
 * them; an unset job id stays 0.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Files and names of a non-CDB being plugged into a CDB.
 */
public class NonCDBToPDBProperties {

    private final String xmlDescFullPath;

    private NonCDBToPDBProperties(String xmlDescFullPath) {
        this.xmlDescFullPath = xmlDescFullPath;
    }

    /**
     * Builds the properties of one container in one stage.
     */
    public static class NonCDBBuilder {

        private int jobId;
        private UpgLogger logger;
        private UpgradeConfig uc;
        private Stage stage;
        private Container container;

        public NonCDBBuilder job(int jobId) {
            this.jobId = jobId;
            return this;
        }

        public NonCDBBuilder logger(UpgLogger logger) {
            this.logger = logger;
            return this;
        }

        public NonCDBBuilder uc(UpgradeConfig uc) {
            this.uc = uc;
            return this;
        }

        public NonCDBBuilder stage(Stage stage) {
            this.stage = stage;
            return this;
        }

        public NonCDBBuilder container(Container container) {
            this.container = container;
            return this;
        }

        /**
         * The manifest of the container lies in the directory of the stage that writes it, in the
         * job's directory: <log_dir>/<job id>/<stage>/<container>.xml. The directory is created.
         */
        public NonCDBToPDBProperties build() {
            // Example: log directory /logs, job 102 and stage NONCDBTOPDB give
            // /logs/102/noncdbtopdb.
            Path dir = Paths.get(uc.getLogDir(), Integer.toString(jobId), stage.name().toLowerCase());
            try {
                // createDirectories does not fail when the directory already exists, so building
                // twice for the same job and stage works.
                Files.createDirectories(dir);
            } catch (IOException e) {
                // A creation failure is rethrown unchecked with a localized message, so build()
                // declares no exception.
                throw new UncheckedIOException(Language.getInstance().entxt("MKDIRS_ERROR", dir), e);
            }
            // The file is named after the container, so containers of one stage get separate
            // manifests in the same directory.
            String path = dir.resolve(container.getName() + ".xml").toString();
            logger.info(Language.getInstance().entxt("PDB_MANIFEST", container.getName(), path));
            return new NonCDBToPDBProperties(path);
        }
    }

    public String getXmlDescFullPath() {
        return xmlDescFullPath;
    }
}

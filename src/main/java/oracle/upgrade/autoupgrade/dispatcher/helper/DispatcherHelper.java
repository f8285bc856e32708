/*
 * Bundles a job's database handle, entry, logger and job id into one object for the cluster
 * actions. The nested builder collects the values through chained setters, each of which returns
 * the builder itself, and build copies them into the final fields.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * What a cluster action needs of its job: the database, the entry, the logger and the job id.
 */
public class DispatcherHelper {

    private final Database db;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;

    /**
     * Copies the builder's current values, so later calls on the same builder do not change a
     * helper already built.
     */
    private DispatcherHelper(DispatcherHelperBuilder builder) {
        this.db = builder.db;
        this.uc = builder.uc;
        this.logger = builder.logger;
        this.jobId = builder.jobId;
    }

    public UpgradeConfig getUc() {
        return uc;
    }

    public int getJobId() {
        return jobId;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    /**
     * Builds a DispatcherHelper.
     */
    public static class DispatcherHelperBuilder {
        private Database db;
        private UpgradeConfig uc;
        private UpgLogger logger;
        /**
         * Stays 0 when job is never called; the object fields likewise stay null when their
         * setters are skipped.
         */
        private int jobId;

        public DispatcherHelperBuilder db(Database db) {
            this.db = db;
            return this;
        }

        public DispatcherHelperBuilder uc(UpgradeConfig uc) {
            this.uc = uc;
            return this;
        }

        public DispatcherHelperBuilder logger(UpgLogger logger) {
            this.logger = logger;
            return this;
        }

        public DispatcherHelperBuilder job(int jobId) {
            this.jobId = jobId;
            return this;
        }

        public DispatcherHelper build() {
            return new DispatcherHelper(this);
        }
    }
}

package oracle.upgrade.commons.io;

/**
 * The pfiles kept for a job: the database's parameters before, during and after the upgrade.
 */
public enum PFileScope {
    BEFORE_UPGRADE("before_upgrade_pfile_"),
    DURING_UPGRADE("during_upgrade_pfile_"),
    AFTER_UPGRADE("after_upgrade_pfile_");

    private final String fileNamePrefix;

    PFileScope(String fileNamePrefix) {
        this.fileNamePrefix = fileNamePrefix;
    }

    public String getFileNamePrefix() {
        return fileNamePrefix;
    }
}

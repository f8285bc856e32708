package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * The working directories of a database entry; UpgradeConfig.path gives each one's location.
 * val is the directory's own name.
 */
public enum Directories {
    /**
     * The job's own directory, named after the job id.
     */
    JOB_DIRECTORY(""),
    TEMP_DIR("temp"),
    STATUS_DIR("status"),
    DBUPGRADE_DIR("dbupgrade");

    private final String value;

    Directories(String value) {
        this.value = value;
    }

    public String val() {
        return value;
    }
}

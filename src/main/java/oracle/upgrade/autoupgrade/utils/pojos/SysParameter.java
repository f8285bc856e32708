package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * Settings of the run that have a default, each set by a global key of the same name in lower
 * case.
 */
public enum SysParameter {
    /**
     * Days during which successful fixups let a deploy skip the checks and fixups.
     */
    SKIP_PREFIXUPS_DAY_LIMIT("3"),
    /**
     * Minutes the upgrade monitor samples progress before it watches for a hung upgrade.
     */
    DB_UPGRADE_DURATION_TIMER("180"),
    /**
     * Minutes between two samples of the upgrade monitor.
     */
    DB_UPGRADE_WAKEUP_TIMER("3");

    private final String defaultValue;

    SysParameter(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}

package oracle.upgrade.autoupgrade.utils.rollback;

/**
 * Job context keys that record cluster changes a restore must undo.
 */
public enum RollBackList {
    RAC_IN_TARGET,
    RAC_META_UPGRADE,
    RAC_CREATED_SPFILE_IN_TARGET,
    RAC_STOPPED_SOURCE
}

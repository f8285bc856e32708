package oracle.upgrade.commons.pojos;

/**
 * Status of a database instance, as v$instance shows it; CLOSED when no instance runs.
 */
public enum DBStatus {
    CLOSED,
    STARTED,
    MOUNTED,
    OPEN,
    OPEN_MIGRATE
}

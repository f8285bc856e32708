package oracle.upgrade.commons.pojos;

/**
 * Open mode of a database or container, as v$database and v$pdbs show it; CLOSED when it is not
 * mounted.
 */
public enum DBOpenMode {
    CLOSED,
    MOUNTED,
    MIGRATE,
    READ_WRITE,
    READ_ONLY
}

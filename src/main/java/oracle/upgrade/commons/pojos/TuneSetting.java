package oracle.upgrade.commons.pojos;

/**
 * Tuning values a database entry may set. QUERY_HINT_PARALLEL is the parallel degree of the
 * tablespace query.
 */
public enum TuneSetting {
    QUERY_HINT_PARALLEL
}

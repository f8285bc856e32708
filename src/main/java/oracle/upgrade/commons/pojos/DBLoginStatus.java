package oracle.upgrade.commons.pojos;

/**
 * Whether logins are allowed or restricted when a database or container is opened.
 */
public enum DBLoginStatus {
    ALLOWED,
    RESTRICTED
}

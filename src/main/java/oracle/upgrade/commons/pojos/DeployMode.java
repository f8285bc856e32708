package oracle.upgrade.commons.pojos;

/**
 * The modes the program runs a job in.
 */
public enum DeployMode {
    ANALYZE,
    FIXUPS,
    DEPLOY,
    UPGRADE,
    POSTFIXUPS
}

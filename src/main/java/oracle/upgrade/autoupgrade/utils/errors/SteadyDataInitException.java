package oracle.upgrade.autoupgrade.utils.errors;

/**
 * The snapshot of a database could not be loaded; the cause is in the job log.
 */
public class SteadyDataInitException extends Exception {

    private static final long serialVersionUID = 1L;
}

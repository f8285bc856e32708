package oracle.upgrade.commons.errors;

/**
 * Raised when a job is asked to stop while it works; the job then ends ABORTED.
 */
public class JobAbortRequest extends RuntimeException {

    private static final long serialVersionUID = 1L;
}

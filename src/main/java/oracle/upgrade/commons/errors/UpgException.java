package oracle.upgrade.commons.errors;

/**
 * A failure of a shared helper, such as a file that could not be read or written.
 */
public class UpgException extends Exception {

    private static final long serialVersionUID = 1L;

    public UpgException(String message) {
        super(message);
    }
}

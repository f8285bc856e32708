package oracle.upgrade.autoupgrade.utils.errors;

/**
 * A job failure. The message is "CODE#text", a bare code, or plain text.
 */
public class AutoUpgException extends Exception {

    private static final long serialVersionUID = 1L;

    public AutoUpgException(String message) {
        super(message);
    }
}

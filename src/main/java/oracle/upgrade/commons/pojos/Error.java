package oracle.upgrade.commons.pojos;

/**
 * One entry of the error registry: the code, its cause and the action to take.
 */
public class Error {

    private final String error;
    private final String cause;
    private final String action;

    public Error(String error, String cause, String action) {
        this.error = error;
        this.cause = cause;
        this.action = action;
    }

    public String getError() {
        return error;
    }

    public String getCause() {
        return cause;
    }

    public String getAction() {
        return action;
    }
}

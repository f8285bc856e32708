package oracle.upgrade.commons.errors;

/**
 * What the error registry says of one failure.
 */
public class ErrorManagement {

    public oracle.upgrade.commons.pojos.Error getErrorDetails() {
        throw new UnsupportedOperationException("not joined yet");
    }

    public String getMessage() {
        throw new UnsupportedOperationException("not joined yet");
    }
}

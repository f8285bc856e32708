package oracle.upgrade.commons.errors;

import oracle.upgrade.commons.pojos.Error;

/**
 * What the error registry says of one failure, and the text of the failure itself.
 */
public class ErrorManagement {

    private final Error errorDetails;
    private final String message;

    ErrorManagement(Error errorDetails, String message) {
        this.errorDetails = errorDetails;
        this.message = message;
    }

    public Error getErrorDetails() {
        return errorDetails;
    }

    /**
     * The text of the failure, or the registry's cause when the failure carried none.
     */
    public String getMessage() {
        return message;
    }
}
